/*
 * Settings rows that draw in one of two layouts depending on LocalTvForm. On TV, each row hands
 * its content to TvPlate or TvLink, and TvPlate passes the title and value ink colors into a
 * content lambda. Otherwise the row is a plain full-width Compose Row, at least 46 dp tall, with
 * the shared pm text styles, Pm colors and Lucide icons. Every composable checks the flag first
 * and returns early, so only one layout is ever composed.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// ---------- Rows de réglages ----------

@Composable
fun ValueRow(title: String, value: String) {
    if (LocalTvForm.current) {
        // Télé : titre et valeur courante sur une plaque sans action ;
        // la valeur peut s'élargir jusqu'à 760 dp avant d'être ellipsée.
        TvPlate(onClick = {}) { textColor, valueColor ->
            Text(
                title,
                style = pm(29f, FontWeight.Medium, textColor),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                value,
                style = pm(29f, color = valueColor),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 760.dp)
            )
        }
        // Without this return, the phone Row below would also be composed under the TV plate.
        return
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(title, style = pm(PmText.callout))
        // The weighted spacer takes the leftover width and pushes the value to the trailing edge,
        // while the title keeps its natural width.
        Spacer(Modifier.width(16.dp).weight(1f))
        Text(
            value,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = pm(PmText.callout, color = Pm.secondary)
        )
    }
}

@Composable
fun ActionRow(
    icon: String,
    title: String,
    enabled: Boolean = true,
    color: Color = Color.White,
    onClick: () -> Unit
) {
    if (LocalTvForm.current) {
        // Télé : plaque cliquable ; la couleur sémantique remplace l'encre
        // blanche (ou rougeâtre translucide) fournie par la plaque, en gardant
        // son alpha.
        TvPlate(onClick = onClick, enabled = enabled) { textColor, _ ->
            val tint = if (textColor == Color.White || (textColor.alpha < 1f && textColor.red > 0.5f)) color.copy(alpha = textColor.alpha) else textColor
            Lucide(icon, size = 28.dp, tint = tint)
            Text(title, style = pm(29f, FontWeight.Medium, tint), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        return
    }
    // Disabled rows fade both icon and text to 35% alpha, and clickable(enabled = false) ignores
    // taps.
    val tint = if (enabled) color else color.copy(alpha = 0.35f)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Lucide(icon, size = 18.dp, tint = tint)
        Spacer(Modifier.width(20.dp))
        Text(title, style = pm(PmText.callout, color = tint))
    }
}

@Composable
// Lien : libellé souligné + chevron. Sur télé, délégué à `TvLink` ;
// sinon une ligne cliquable.
fun NavLink(modifier: Modifier = Modifier, label: String, onClick: () -> Unit) {
    if (LocalTvForm.current) {
        TvLink(modifier, label, onClick)
        return
    }
    // The padding comes after clickable in the chain, so the 6 by 4 dp padding also counts as part
    // of the tap area.
    Row(
        modifier.clickable(onClick = onClick).pmRadius(10).padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label, style = pmInk(PmText.callout, color = Pm.secondary), textDecoration = TextDecoration.Underline)
        Lucide("lucide-chevron-right", size = 12.dp, tint = Pm.secondary)
    }
}
