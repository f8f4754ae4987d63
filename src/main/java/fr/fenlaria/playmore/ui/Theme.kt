/*
 * Sets up app-wide text and colour styling. The Montserrat family maps each bundled font file to a
 * weight. ts builds white styles for the Material typography scale, and pm builds single styles
 * for callers that set size, weight and colour directly. PlaymoreTheme installs a fixed dark
 * colour scheme together with PmTypography, so Material text that sets no explicit style inherits
 * Montserrat.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import fr.fenlaria.playmore.R

/** The Montserrat static weights bundled under res/font. */
val Montserrat = FontFamily(
    Font(R.font.montserrat_light, FontWeight.Light),
    Font(R.font.montserrat_regular, FontWeight.Normal),
    Font(R.font.montserrat_medium, FontWeight.Medium),
    Font(R.font.montserrat_semibold, FontWeight.SemiBold),
    Font(R.font.montserrat_bold, FontWeight.Bold),
)

/**
 * Converts the integer size and the double spacing to sp and always sets white Montserrat; for
 * example, ts(26, Medium, spacing = 0.5) gives 26sp Medium text with 0.5sp letter spacing.
 */
private fun ts(
    size: Int,
    weight: FontWeight = FontWeight.Normal,
    spacing: Double = 0.0
) = TextStyle(
    fontFamily = Montserrat,
    fontSize = size.sp,
    fontWeight = weight,
    color = Color.White,
    letterSpacing = spacing.sp
)

/**
 * Slots that are not listed keep the default Typography styles rather than Montserrat;
 * headlineLarge is the only slot given non-zero letter spacing.
 */
private val PmTypography = Typography(
    displayLarge = ts(34, FontWeight.Medium),
    headlineLarge = ts(26, FontWeight.Medium, spacing = 0.5),
    headlineMedium = ts(22, FontWeight.Medium),
    titleLarge = ts(20, FontWeight.SemiBold),
    titleMedium = ts(16, FontWeight.SemiBold),
    titleSmall = ts(14, FontWeight.Medium),
    bodyLarge = ts(15),
    bodyMedium = ts(14),
    bodySmall = ts(12),
    labelLarge = ts(14, FontWeight.SemiBold),
    labelMedium = ts(12, FontWeight.Medium),
    labelSmall = ts(11, FontWeight.Medium),
)

/** A single Montserrat TextStyle for callers that set size/weight/color directly (white by default). */
fun pm(
    size: Float,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color.White
): TextStyle =
    TextStyle(fontFamily = Montserrat, fontSize = size.sp, fontWeight = weight, color = color, letterSpacing = 0.sp)

/** The same style read from a PmText size: `PmText.body.pm(FontWeight.SemiBold)`. */
@JvmName("pmOfSize")
fun Float.pm(weight: FontWeight = FontWeight.Normal, color: Color = Color.White): TextStyle = pm(this, weight, color)

/** A text style in an ink colour (links, text buttons); the weight stays Normal. */
fun pmInk(size: Float, color: Color = Blue): TextStyle = pm(size, color = color)

/** Gold of what is on air now in the TV guide. */
val Gold = Color(0xFFFFD60A)

/**
 * Always-dark Material3 theme with the Montserrat typography.
 */
@Composable
fun PlaymoreTheme(content: @Composable () -> Unit) {
    // The dark scheme is applied whatever the system setting is. Roles that are not overridden
    // keep the darkColorScheme defaults. Background and surface both use Pm.black, and the primary
    // colour is white with black content on it.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color.White,
            onPrimary = Color.Black,
            background = Pm.black,
            onBackground = Color.White,
            surface = Pm.black,
            onSurface = Color.White,
            surfaceVariant = Color(0xFF1C1C1E),
            error = Color(0xFFFF6B6B),
        ),
        typography = PmTypography,
        content = content
    )
}
