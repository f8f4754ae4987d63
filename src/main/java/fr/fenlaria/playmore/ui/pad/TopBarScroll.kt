/*
 * Keeps the top bar's offset and details as Compose snapshot state, so readers recompose on
 * change; both start at zero.
 */
package fr.fenlaria.playmore.ui.pad

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** État de défilement de la barre du haut (décalage et détails), en état snapshot. */
internal class TopBarScroll {
    var offset by mutableFloatStateOf(0f)
    var details by mutableIntStateOf(0)
}
