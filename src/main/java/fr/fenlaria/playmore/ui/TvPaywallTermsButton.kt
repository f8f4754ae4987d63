/*
 * Draws the centred terms-of-use label inside a TV paywall plate, at 24sp Medium in the given
 * colour.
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

// Label of the "Terms of Use" plate on the TV paywall.
internal object TvPaywallTermsButton {
    /**
     * This is a RowScope extension, so it can only be placed inside a Row.
     */
    @Composable
    fun RowScope.Label(color: Color, accent: Color) {
        // Full width plus TextAlign.Center centres the label in the plate, and the size is smaller
        // than the 29sp retry and restore labels.
        Text(
            "Conditions d'utilisation",
            style = pm(
                size = 24f,
                weight = FontWeight.Medium,
                color = color,
            ),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
