/*
 * Draws the centred restore-purchases label inside a TV paywall plate, at 29sp in the given
 * colour.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign

// Label of the "Restore purchases" plate on the TV paywall.
internal object TvPaywallRestoreButton {
    @Composable
    fun RowScope.Label(color: Color, accent: Color) {
        // pm defaults the weight to Normal, so this label is lighter than the SemiBold retry label
        // of the same size.
        Text(
            "Restaurer mes achats",
            style = pm(size = 29f, color = color),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
