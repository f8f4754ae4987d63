/*
 * Settings form rows that pick a phone or TV layout from LocalTvForm.current, read at composition,
 * so the same call renders either look depending on what an ancestor provides. LinkRow draws a
 * tappable link line, and SecureRow draws a masked single-line password field. Text styles come
 * from pm.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Clicking the row, on either layout, calls onClick directly; the row keeps no state of its own.
 */
@Composable
fun LinkRow(title: String, onClick: () -> Unit) {
    if (LocalTvForm.current) {
        // TV : la ligne devient une plate focusable, le texte prend sa couleur.
        TvPlate(onClick = onClick) { textColor, _ ->
            Text(
                title,
                Modifier.weight(1f),
                style = pm(29f, FontWeight.Medium, textColor),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // Without this return, the TV layout would also emit the phone Text below it.
        return
    }
    Text(
        title,
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 15.dp),
        style = pm(PmText.callout, color = Color(0xFF0A84FF)),
    )
}

/** Password field: shows the placeholder while empty and masks the typed text. */
@Composable
fun SecureRow(placeholder: String, value: String, onChange: (String) -> Unit) {
    // TV : rangée plus haute et police plus grande, sur une pastille claire.
    val tv = LocalTvForm.current
    // A floor of 78dp on TV and 46dp on phone, so the row can still grow if the text style needs
    // more room.
    val base = Modifier.fillMaxWidth().heightIn(min = if (tv) 78.dp else 46.dp)
    val shape = RoundedCornerShape(14.dp)
    // Clipping comes before the background, so the tint follows the rounded corners; the padding
    // comes after it, so the tint also covers the padded area.
    Box(
        (if (tv) base.clip(shape).background(Color.White.copy(alpha = 0.07f)) else base)
            .padding(horizontal = if (tv) 24.dp else 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder sits under the field in the same Box and is only drawn while value is
        // empty.
        if (value.isEmpty()) {
            Text(placeholder, style = if (tv) pm(29f, color = Color.White.copy(alpha = 0.3f)) else pm(PmText.callout, color = Color.White.copy(alpha = 0.3f)))
        }
        // The field is controlled by the caller: it shows only value, and onChange gets the whole
        // new string. The masking is visual only, so value stays plain text.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = if (tv) pm(29f) else pm(PmText.callout),
            cursorBrush = SolidColor(Color.White),
            visualTransformation = PasswordVisualTransformation(),
        )
    }
}
