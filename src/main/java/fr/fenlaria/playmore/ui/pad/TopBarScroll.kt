/*
 * Keeps the top bar's offset and details as Compose snapshot state, so readers recompose on
 * change; both start at zero. PadShell provides one through LocalTopScroll; outside it the local
 * is null and screens publish nothing.
 */
package fr.fenlaria.playmore.ui.pad

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** État de défilement de la barre du haut (décalage et détails), en état snapshot. */
internal class TopBarScroll {
    var offset by mutableFloatStateOf(0f)
    var details by mutableIntStateOf(0)
}

/** Défilement publié à la barre du haut du Pad ; null hors de PadShell. */
internal val LocalTopScroll = compositionLocalOf<TopBarScroll?> { null }
