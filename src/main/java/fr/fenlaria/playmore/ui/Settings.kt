package fr.fenlaria.playmore.ui

import androidx.compose.ui.graphics.Color

/**
 * The alpha byte FF makes this gray fully opaque.
 */
val Group = Color(0xFF2C2C2E)
/**
 * At 12% alpha this white takes its shade from whatever lies beneath, rather than being a fixed
 * gray.
 */
val Separator = Color.White.copy(alpha = 0.12f)
/**
 * copy changes only alpha, leaving white at 90% opacity.
 */
val IconTint = Color.White.copy(alpha = 0.9f)

/**
 * Entries keep list order, and each link is a label-first Pair built with `to`, so an entry can
 * hold several links (Media3 has two, Coil has one).
 */
private val libs = listOf(
    Lib("AndroidX Media3 (ExoPlayer)", "Lecture vidéo", "Apache 2.0, © The Android Open Source Project",
        listOf("Code source" to "https://github.com/androidx/media",
               "Licence Apache 2.0" to "https://www.apache.org/licenses/LICENSE-2.0")),
    Lib("Jetpack Compose", "Interface", "Apache 2.0, © The Android Open Source Project",
        listOf("developer.android.com" to "https://developer.android.com/jetpack/compose")),
    Lib("Coil", "Chargement des images", "Apache 2.0, © Coil Contributors",
        listOf("coil-kt.github.io" to "https://coil-kt.github.io/coil/")),
    Lib("OkHttp", "Réseau", "Apache 2.0, © Square, Inc.",
        listOf("square.github.io/okhttp" to "https://square.github.io/okhttp/")),
    Lib("ZXing", "Codes QR", "Apache 2.0, © ZXing authors",
        listOf("github.com/zxing/zxing" to "https://github.com/zxing/zxing",
               "Licence Apache 2.0" to "https://www.apache.org/licenses/LICENSE-2.0")),
    Lib("Bouncy Castle", "Chiffrement du compte", "Licence MIT, © The Legion of the Bouncy Castle",
        listOf("bouncycastle.org" to "https://www.bouncycastle.org/licence.html")),
    Lib("Lucide", "Icônes", "ISC, © les contributeurs de Lucide",
        listOf("lucide.dev" to "https://lucide.dev",
               "Licence" to "https://lucide.dev/license")),
    Lib("Montserrat", "Police de caractères", "SIL Open Font License 1.1, © The Montserrat Project Authors",
        listOf("Licence" to "https://openfontlicense.org",
               "Projet" to "https://github.com/JulietaUla/Montserrat")),
)
