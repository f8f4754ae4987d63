/*
 * Picks shown[index] and draws it as a RankedPoster or a PosterCard; both pass that same media to
 * onOpen when clicked.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Media

/** One poster in a shelf, ranked or plain. */
@Composable
internal fun LazyItemScope.PosterShelfItem(
    shown: List<Media>,
    ranked: Boolean,
    onOpen: (Media) -> Unit,
    index: Int,
) {
    val media = shown[index]
    if (ranked) {
        // Rank is one-based, so index 0 shows rank 1.
        RankedPoster(media, rank = index + 1, onClick = { onOpen(media) })
    } else {
        PosterCard(media, onClick = { onOpen(media) })
    }
}
