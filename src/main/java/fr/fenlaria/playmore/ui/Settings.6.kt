/*
 * Provides the settings-list building blocks (divider, section header, footnote and navigation
 * row), each drawing one of two layouts depending on whether LocalTvForm.current is true. The TV
 * branch uses larger fixed text sizes and draws nothing for dividers, while the mobile branch uses
 * the PmText scale with Pm.secondary for muted text. Separator and IconTint are shared translucent
 * whites for the mobile branch.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Separator = Color.White.copy(alpha = 0.12f)
private val IconTint = Color.White.copy(alpha = 0.9f)

// Pas de séparateur en mode TV.
@Composable
fun Divider(startInset: Dp = 64.dp) {
    // On mobile the line is indented by startInset, 64dp unless the caller passes another value,
    // and 16dp from the end.
    if (!LocalTvForm.current) HorizontalDivider(
        modifier = Modifier.padding(start = startInset, end = 16.dp),
        thickness = 0.5.dp,
        color = Separator,
    )
}

@Composable
fun Header(text: String) {
    // The TV header is uppercased at a fixed size of 22, while the mobile header keeps the
    // caller's casing at footnote size.
    if (LocalTvForm.current) {
        Text(
            text.uppercase(),
            modifier = Modifier.padding(start = 24.dp, bottom = 4.dp),
            style = pm(22f, FontWeight.SemiBold, Color.White.copy(alpha = 0.55f)),
        )
    } else {
        Text(
            text,
            modifier = Modifier.padding(start = 20.dp, bottom = 8.dp),
            style = pm(PmText.footnote, FontWeight.SemiBold, Pm.secondary),
        )
    }
}

@Composable
fun Note(text: String, modifier: Modifier = Modifier) {
    if (LocalTvForm.current) {
        // The caller's modifier comes first and the padding is added after it; the TV note's width
        // is capped at 1300dp so long text wraps.
        Text(
            text,
            modifier = modifier
                .padding(horizontal = 24.dp, vertical = 4.dp)
                .widthIn(max = 1300.dp),
            style = pm(24f, color = Color.White.copy(alpha = 0.55f)),
        )
    } else {
        // Caption style, but its font size is overridden to 14sp.
        Text(
            text,
            modifier = modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp),
            style = pm(PmText.caption, color = Pm.secondary).copy(fontSize = 14.sp),
        )
    }
}

/**
 * Ligne de navigation : icône Lucide + titre + valeur optionnelle + chevron. TV : plaque
 * (titre à gauche, valeur + chevron alignés à droite) ; mobile : ligne d'au moins 46 de hauteur.
 */
@Composable
fun NavRow(
    icon: String,
    title: String,
    detail: String? = null,
    onClick: () -> Unit,
) {
    if (LocalTvForm.current) {
        // TvPlate hands the content two colours. The title takes weight 1f, so it fills the free
        // width and pushes the detail and chevron to the right.
        TvPlate(onClick = onClick) { main, secondary ->
            Lucide(icon, color = main, size = 28.dp)
            Text(
                title,
                style = pm(29f, FontWeight.Medium, main),
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null detail is skipped; otherwise it is capped at 760dp and ellipsized on one
            // line.
            detail?.let {
                Text(
                    it,
                    style = pm(29f, color = secondary),
                    modifier = Modifier.widthIn(max = 760.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Lucide("chevron-right", color = secondary, size = 24.dp)
        }
        // Returning here keeps the mobile row from also being drawn.
        return
    }
    // clickable comes before padding, so the touch area spans the full row including its padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clickable(onClick = onClick)
            .padding(start = 18.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Lucide(icon, color = IconTint, size = 18.dp)
        Spacer(Modifier.width(20.dp))
        // With weight 1f a long title ellipsizes first, while the detail keeps up to 170dp.
        Text(title, style = pm(PmText.callout), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (detail != null) {
            Text(
                detail,
                style = pm(PmText.callout, color = Pm.secondary),
                modifier = Modifier.padding(start = 8.dp).widthIn(max = 170.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // This gap exists only with a detail; without one the chevron sits directly after the
            // title.
            Spacer(Modifier.width(6.dp))
        }
        Lucide("chevron-right", color = Color.White.copy(alpha = 0.3f), size = 18.dp)
    }
}
