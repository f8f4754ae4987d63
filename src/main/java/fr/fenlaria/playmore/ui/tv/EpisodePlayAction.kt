/*
 * Click handler that stores the chosen episode under the series key, then passes onPlay a request
 * built from that episode, every season's episodes and an optional backdrop.
 */
package fr.fenlaria.playmore.ui.tv

import fr.fenlaria.playmore.core.Details
import fr.fenlaria.playmore.core.Episode
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.Season
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Storage
import fr.fenlaria.playmore.ui.request

/** Saves the episode as the last one watched, then plays it with the episodes
 *  of all seasons. [details] is null until loaded; it supplies the backdrop. */
private class EpisodePlayAction(
    private val storage: Storage,
    private val series: SeriesItem,
    private val episode: Episode,
    private val onPlay: (PlayRequest) -> Unit,
    private val seasons: List<Season>,
    private val details: Details?,
) : () -> Unit {
    override fun invoke() {
        // Written before onPlay is called, so the saved episode is already in storage when
        // playback is requested.
        storage.saveLastEpisode(series.key, episode.id)
        // Seasons are flattened in list order into one episode list. When details is still null,
        // the backdrop passed is null.
        onPlay(series.request(episode,
            seasons.flatMap { it.episodes }, details?.backdrop))
    }
}

/** The click action of an episode card: an [EpisodePlayAction] for [ep] of [series]. */
internal fun episodeClickAction(
    storage: Storage, series: SeriesItem, ep: Episode, onPlay: (PlayRequest) -> Unit,
    seasons: List<Season>, details: Details?,
): () -> Unit = EpisodePlayAction(storage, series, ep, onPlay, seasons, details)
