/*
 * Draws the centred retry label inside a TV paywall plate, at 29sp SemiBold in the colour the
 * caller passes.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

// Label of the retry plate on the TV paywall.
internal object TvPaywallRetryButton {
    /**
     * This is a RowScope extension, so it can only be called inside a Row.
     */
    @Composable
    fun RowScope.Label(color: Color, accent: Color) {
        // fillMaxWidth makes the text span the whole plate, so TextAlign.Center centres it across
        // that width.
        Text(
            "Réessayer",
            style = pm(
                size = 29f,
                weight = FontWeight.SemiBold,
                color = color,
            ),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
