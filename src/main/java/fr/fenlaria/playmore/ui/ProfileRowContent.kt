/*
 * Lays out one profile row: a size-52 avatar dot, a column holding the display name and an
 * optional caption, and a check icon shown only when this profile's id matches the model's active
 * profile id.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Profile

@Composable
internal fun RowScope.ProfileRowContent(
    model: AppModel,
    profile: Profile,
    contentColor: Color,
    secondaryColor: Color,
) {
    ProfileDot(
        model.displayName(profile),
        model.avatar(profile.id),
        52,
    )
    // weight(1f) gives the text column all width left after the avatar and the optional check,
    // which pushes the check to the row's end.
    Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(1.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = model.displayName(profile),
            style = pm(size = 29f, weight = FontWeight.Medium, color = contentColor),
        )
        val caption = model.caption(profile)
        // A null caption leaves just the name, so the row shows a single line of text.
        if (caption != null) {
            Text(
                text = caption,
                style = pm(size = 22f, color = secondaryColor),
            )
        }
    }
    if (profile.id == model.activeProfileId) {
        Lucide(
            name = "check",
            size = 28.dp,
            tint = contentColor,
        )
    }
}
