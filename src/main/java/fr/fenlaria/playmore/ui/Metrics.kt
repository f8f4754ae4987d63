/*
 * Holds two fixed sets of UI dimensions, a compact phone set and a wider regular one; the private
 * constructor means only these companion presets exist.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Dimensions de l'interface. */
class Metrics private constructor(
    val poster: Dp,
    val wide: Dp,
    val channel: Dp,
    val gutter: Dp,
    val spacing: Dp,
    val compact: Boolean,
) {
    /**
     * Derived from compact rather than stored: 10.dp for phone, 14.dp for regular.
     */
    val corner: Dp
        get() = if (compact) 10.dp else 14.dp

    companion object {
        // Écrans compacts.
        val phone = Metrics(
            poster = 118.dp,
            wide = 290.dp,
            channel = 150.dp,
            gutter = 20.dp,
            spacing = 12.dp,
            compact = true,
        )

        // Écrans larges.
        val regular = Metrics(
            poster = 168.dp,
            wide = 360.dp,
            channel = 200.dp,
            gutter = 40.dp,
            spacing = 18.dp,
            compact = false,
        )
    }
}
