/*
 * Holds the observable detail-pane metadata and picks which trailer to play. nextTrailer walks the
 * spare list past failed ids, then asks Metadata.officialTrailer at most once per instance, in a
 * coroutine on the given scope. The server fallback only runs once media has been set.
 *
 * rememberDetailMeta builds one DetailMeta holder per title and fills it from three keyed effects:
 * a metadata lookup for photos, a French plot, trailers and videos; a trailer id taken from the
 * published details link; and a French synopsis borrowed from a sibling version. The effects share
 * the holder's trailer id, and trailer ids marked failed are skipped. The sibling synopsis search
 * relies on isFrench, a stopword-count guess at the text's language.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.DetailVideo
import fr.fenlaria.playmore.core.Details
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Metadata
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.language
import fr.fenlaria.playmore.core.versions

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

@Composable
fun rememberDetailMeta(src: Source, media: Media, details: Details?, catalog: Catalog?): DetailMeta {
    val scope = rememberCoroutineScope()
    // Keying remember on media.key gives each title a new holder, so photos, plots and trailer
    // state from the previous title do not carry over.
    val meta = remember(media.key) { DetailMeta(scope).also { it.media = media } }

    // One metadata resolve per title. Keyed on the title so it refetches only when the show changes.
    LaunchedEffect(media.key) {
        val info = Metadata.info(media.title, media.year, media.kind)
        meta.photos = info.photos
        meta.frPlot = info.plotFR
        meta.spare = info.trailers
        // Sets a trailer only when none is chosen yet, so an id already set from the published
        // link is kept.
        if (meta.trailerId == null) info.trailer?.takeUnless { meta.isFailed(it) }?.let { meta.trailerId = it }
        // Runs after the info lookup because it passes along info.trailers.
        meta.videos = Metadata.videos(media.title, media.year, media.kind, info.trailers)
    }
    // The published video is used as trailer when it's a YouTube link, never overriding one that's playing.
    LaunchedEffect(media.key, details?.trailer) {
        Metadata.youtubeId(details?.trailer)?.takeUnless { meta.isFailed(it) }
            ?.let { if (!meta.playing) meta.trailerId = it }
    }
    // Synopsis not in French: fetch the one of a French sibling version to show — don't translate at render.
    LaunchedEffect(media.key, details?.plot) {
        // With no catalog this stores null. The effect reruns once the details' plot arrives.
        meta.siblingPlot = catalog?.let { plotInFrench(src, media, details, it) }
    }
    return meta
}

/** Null when the title's own synopsis is already French, else one from a French sibling version (lazy fetch), else
 *  null (keep ours — we never translate). */
private suspend fun plotInFrench(src: Source, media: Media, d: Details?, catalog: Catalog): String? {
    // Prefers the details plot and falls back to a series item's own plot.
    val own = d?.plot ?: (media as? SeriesItem)?.plot
    if (!own.isNullOrBlank() && isFrench(own)) return null   // already French — render it directly
    for (sib in catalog.versions(media)) {
        // Skips the title itself and any version whose language is not "FR".
        if (sib.key == media.key || catalog.language(sib) != "FR") continue
        // Versions are checked in the order versions returns them, and the first non-blank French
        // plot wins.
        val p = DetailsCache.get(src, sib)?.plot ?: (sib as? SeriesItem)?.plot
        if (!p.isNullOrBlank() && isFrench(p)) return p
    }
    return null
}

/** False while one of the user's toggles gates playback (parental on or trailer autoplay off): paused trailers keep
 *  showing their still instead of auto-loading. True when no model is provided. */
@Composable
fun trailerAllowed(): Boolean {
    // With no model provided, trailers are always allowed.
    val model = LocalModel.current ?: return true
    return model.trailerAutoplay && !model.parentalEnabled
}

private val frenchWords = setOf(
    "le","les","des","du","une","et","est","dans","pour","qui","sur","avec","au","aux","ses","elle","ils","elles",
    "à","cette","pas","mais","leur","leurs","être","sont","ont","lui","après","où","très","deux","jeune","alors")
private val otherWords = mapOf(  // stopwords for the other languages we might see
    "en" to setOf("the","and","is","of","to","his","her","with","for","who","that","when","an","by","from","he","she","they","their","after"),
    "es" to setOf("el","los","las","y","es","una","del","por","con","para","su","sus","pero","cuando","como"),
    "it" to setOf("di","che","è","della","nel","gli","per","una","sua","suo","quando","dopo","anche"),
    "de" to setOf("der","die","das","und","ist","ein","eine","mit","zu","von","sich","nach","auf","den"),
    "pt" to setOf("os","as","uma","não","com","para","seu","sua","quando","depois","também","ele","ela"))
/** Cheap language guess by stopword score (French wins when 2+ French words and it clearly out-ranks the rest).
 *  No French wins on a short/ambiguous text. */
fun isFrench(text: String): Boolean {
    val low = text.lowercase()
    // Any run of non-letters splits words, so "l'ami" gives "l" and "ami".
    val words = low.split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return false
    // Adds elided forms with straight or curly apostrophes. For "Le jeune et l'ami", le, jeune and
    // et give 3, plus "l'" gives 4.
    val fr = words.count { it in frenchWords } + Regex("""\b[ldjnqs]'|\b[ldjnqs]’""").findAll(low).count()
    // Uses the best-scoring other language, not their sum.
    val other = otherWords.values.maxOf { set -> words.count { it in set } }
    // A tie is not French: fr=2 with other=2 returns false.
    return fr >= 2 && fr > other
}
