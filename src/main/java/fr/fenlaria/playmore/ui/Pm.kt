/*
 * Fixed ARGB colours: black, plus white at varying alpha levels.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.ui.graphics.Color

/** Colour palette — luminance-only, on black. */
object Pm {
    val black = Color(0xFF000000)
    val card = Color(0x14FFFFFF)
    val secondary = Color(0x99FFFFFF)
    val Hairline = Color(0x26FFFFFF)
}
