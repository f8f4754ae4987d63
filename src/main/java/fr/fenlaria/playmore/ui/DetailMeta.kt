/*
 * Holds the observable detail-pane metadata and picks which trailer to play. nextTrailer walks the
 * spare list past failed ids, then asks Metadata.officialTrailer at most once per instance, in a
 * coroutine on the given scope. The server fallback only runs once media has been set.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import fr.fenlaria.playmore.core.DetailVideo
import fr.fenlaria.playmore.core.Details
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Metadata
import fr.fenlaria.playmore.core.SeriesItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Metadata state for the detail pane: French synopsis, photos, videos and the
 * trailer playlist with its fallback logic. The composable observes the state slots.
 */
class DetailMeta(private val scope: CoroutineScope) {
    internal var media: Media? = null

    var photos by mutableStateOf<Map<String, String>>(emptyMap())
    var frPlot by mutableStateOf<String?>(null)
    var siblingPlot by mutableStateOf<String?>(null)
    var trailerId by mutableStateOf<String?>(null)
    var videos by mutableStateOf<List<DetailVideo>>(emptyList())
    var muted by mutableStateOf(true)
    var playing by mutableStateOf(false)

    internal var spare: List<String> = emptyList()
    /**
     * Ids that errored. The set only grows, so a failed id is never picked again, even if the
     * server returns it.
     */
    private val failed = HashSet<String>()
    /**
     * Set before the launch, so errors raised while the search is pending start no second request.
     */
    private var serverTried = false

    fun isFailed(id: String): Boolean = id in failed

    /** A trailer errored, so advance to the next playlist video, else one the
     *  server may still offer, else none. Marks [after] failed (never retried). */
    fun nextTrailer(after: String) {
        failed.add(after)
        // Example: spare is [a, b] and a errors, so b becomes trailerId. If b then errors, the
        // server fallback is tried.
        spare.firstOrNull { it !in failed }?.let { trailerId = it; return }
        // Playlist exhausted: ask the server once for the official trailer.
        val item = media
        if (!serverTried && item != null) {
            serverTried = true
            trailerId = null // cleared until the search answers
            scope.launch {
                val vid = Metadata.officialTrailer(item.title, item.year, item.kind)
                trailerId = vid?.takeIf { it !in failed }
            }
        } else {
            trailerId = null // server already tried or no media
        }
    }

    /** The details' plot (or the series' own) when it is French, else the
     *  sibling edition's plot, else the French fallback, else the original. */
    fun plot(media: Media, d: Details?): String? {
        val base = d?.plot ?: (media as? SeriesItem)?.plot
        // A blank base, or one that fails isFrench, falls through. If both slots are null, base is
        // returned as is.
        if (!base.isNullOrBlank() && isFrench(base)) return base
        return siblingPlot ?: frPlot ?: base
    }
}
