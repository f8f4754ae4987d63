/*
 * Draws one tappable episode row: a fixed 128 by 72 dp artwork beside a text column with number
 * and title, an optional rating and duration line, and an optional plot. Tapping anywhere in the
 * row calls pick with this episode.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.fenlaria.playmore.core.Episode

// Élément de la liste d’épisodes d’EpisodesPanel ; le remember se fait dans le corps.
@Composable
internal fun LazyItemScope.EpisodesItem(
    episode: Episode,
    fallback: String,
    seriesTitle: String,
    pick: (Episode) -> Unit,
) {
    // The click lambda is remembered keyed on pick and episode, so the same instance is reused
    // across recompositions until either changes.
    Row(
        Modifier
            .fillMaxWidth()
            .pressable(onClick = remember(pick, episode) { { pick(episode) } }),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Uses the series-level fallback URL when the episode has no image.
        Artwork(
            url = episode.image ?: fallback,
            title = seriesTitle,
            modifier = Modifier
                .size(width = 128.dp, height = 72.dp)
                .clip(RoundedCornerShape(10.dp)),
        )
        // Weight 1 gives the text column all width left after the artwork and the 12 dp gap.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                text = "É${episode.episode} · ${episode.cleanTitle}",
                style = pm(PmText.subheadline, FontWeight.SemiBold),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Note · durée sous le titre
            val meta = listOfNotNull(
                episode.rating?.let { "★ %.1f".format(it) },
                episode.duration,
            ).joinToString(" · ")
            // Null rating and duration are dropped before joining, so a lone duration shows with
            // no separator; with both null the string is empty and no line is drawn.
            if (meta.isNotEmpty())
                Text(
                    meta,
                    style = pm(PmText.caption2, FontWeight.Medium, Color.White.copy(alpha = 0.8f)),
                )
            // The plot shows only when non-null and not blank, capped at six lines.
            episode.plot?.takeIf(String::isNotBlank)?.let {
                Text(
                    it,
                    style = pm(PmText.caption, color = Color.White.copy(alpha = 0.7f)),
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
