/*
 * Draws one centered heading with a fixed French QR-code sign-in label, styled by pm at size 29,
 * semibold, in the content color.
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

internal object AccountPremiumQrTitle {
    @Composable
    operator fun invoke(
        scope: RowScope,
        contentColor: Color,
        secondaryColor: Color,
    ) {
        // fillMaxWidth lets TextAlign.Center center the label across the whole row rather than
        // within the text's own width.
        Text(
            text = "Se connecter avec un QR code",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = pm(size = 29f, weight = FontWeight.SemiBold, color = contentColor),
        )
    }
}
