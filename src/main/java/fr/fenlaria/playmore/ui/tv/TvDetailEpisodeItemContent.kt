/*
 * Renders one episode row of a lazy list, handing EpisodeCard the episode at the given index, a
 * background image, the series title, saved progress and a remembered click action.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.fenlaria.playmore.core.Details
import fr.fenlaria.playmore.core.Episode
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.Season
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Storage

/** Content of one entry in the episodes list: an [EpisodeCard] with the series artwork and saved progress. */
internal class TvDetailEpisodeItemContent(
    private val items: List<Episode>,
    private val details: Details?,
    private val series: SeriesItem,
    private val storage: Storage,
    private val onPlay: (PlayRequest) -> Unit,
    private val seasons: List<Season>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, or this lookup throws.
        val ep = items[index]
        // Falls back from the details backdrop to the series backdrop, then the poster.
        val bg = details?.backdrop ?: series.backdrop ?: series.poster
        // Progress is read under "ep:" plus the episode id, and the click action is rebuilt only
        // when one of its six keys changes.
        EpisodeCard(ep, bg, series.title, storage.fraction("ep:${ep.id}"),
            remember(storage, series, ep, onPlay, seasons, details) { episodeClickAction(storage, series, ep, onPlay, seasons, details) })
    }
}
