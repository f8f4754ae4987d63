/*
 * Shared dp sizes keep poster widths, margins and spacing identical across TV screens.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.ui.unit.dp

/** Sizing constants for the TV screens. */
object TvM {
    val poster = 240.dp
    val wide = 520.dp
    val channel = 300.dp
    val gutter = 80.dp
    val spacing = 40.dp
    val safeX = 80.dp
    val safeY = 60.dp
}
