/*
 * Draws the centred privacy label inside a TV paywall plate, with the same 24sp Medium style as
 * the terms label.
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

// Label of the "Privacy" plate on the TV paywall.
internal object TvPaywallPrivacyButton {
    /**
     * This is a RowScope extension, so it can only be called inside a Row.
     */
    @Composable
    fun RowScope.Label(color: Color, accent: Color) {
        // Full width lets TextAlign.Center centre the text across the plate.
        Text(
            "Confidentialité",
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
