/*
 * Builds a Compose Shape: density turns the dp offsets into pixels, and one closed path traces the
 * rounded top-left corner, an S-step between the two levels, the rounded top-right corner and the
 * bottom.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** Panel whose top edge steps from [leftTop] on the left to [rightTop] on the
 *  right, with rounded top corners. Offsets are in dp. */
class DeckPanel(private val leftTop: Float, private val rightTop: Float, private val scale: Float) : Shape {
    // The step between the two top levels is an S-shaped cubic curve.
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val d = density.density
        val w = size.width
        val left = leftTop * d
        val right = rightTop * d
        val r = 34f * d
        val ramp = 97f * scale * d
        // At scale 1 and density 2, ramp is 194 px and tail is 309.2 px, so mid is 251.6 px.
        val tail = scale * 154.6f * d
        val mid = (ramp + tail) / 2
        val path = Path().apply {
            moveTo(0f, left + r)
            cubicTo(0f, left + 12f * d, 14f * d, left, r, left)
            lineTo(ramp, left)
            // Both control points sit at x = mid, which flattens each end of the step.
            cubicTo(mid, left, mid, right, tail, right)
            lineTo(w - 36f * d, right)
            cubicTo(w - 16f * d, right, w, right + 10f * d, w, right + 32f * d)
            lineTo(w, size.height)
            lineTo(0f, size.height)
            close()
        }
        return Outline.Generic(path)
    }
}
