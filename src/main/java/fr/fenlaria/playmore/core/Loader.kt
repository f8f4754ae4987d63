/*
 * Turns user input into a Source and loads it. sourceFrom picks Xtream or M3U, load fetches a full
 * Catalog and reports progress, and details fetches per-title data on demand. Xtream sources go
 * through the Xtream API. M3U sources are downloaded as text and parsed off the calling
 * dispatcher, and their series details are rebuilt from episodes the item already holds.
 */
package fr.fenlaria.playmore.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Loader {

    /**
     * Charge une source complète. `progress` reçoit (libellé, 0f..1f) à
     * chaque étape.
     */
    suspend fun load(src: Source, progress: (String, Float) -> Unit): Catalog = when (src.type) {
        SourceType.XTREAM -> Xtream.load(src, progress)
        SourceType.M3U -> {
            progress("Téléchargement", 0.1f)
            val text = Net.text(src.url)
            progress("Lecture de la playlist", 0.7f)
            // Parsing runs on Dispatchers.Default so that a large playlist does not block the
            // caller's dispatcher.
            withContext(Dispatchers.Default) { M3u.parse(text) }
        }
    }

    fun sourceFrom(input: String, username: String, password: String): Source {
        val trimmed = input.trim()
        // A non-blank username always selects Xtream; the username is trimmed but the password is
        // kept exactly as typed.
        if (username.isNotBlank()) {
            val base = Xtream.normalizeServer(trimmed) ?: throw PlaymoreError("Adresse du serveur invalide.")
            return Source(name = "Xtream", type = SourceType.XTREAM, url = base, username = username.trim(), password = password)
        }
        // A source returned by Xtream.fromM3uLink takes priority over the plain M3U path.
        Xtream.fromM3uLink(trimmed)?.let { return it }
        if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(trimmed)) {
            throw PlaymoreError("Collez un lien http(s) ou renseignez un identifiant Xtream.")
        }
        return Source(name = "Playlist M3U", type = SourceType.M3U, url = trimmed)
    }

    /** Charge les détails d'un film/série à la demande. */
    suspend fun details(src: Source, media: Media): Details = when {
        src.type == SourceType.XTREAM && media is MovieItem -> Xtream.movieDetails(src, media.id)
        src.type == SourceType.XTREAM && media is SeriesItem -> Xtream.seriesDetails(src, media.id)
        // Example: episodes in seasons 2, 1, 2 give Season 1 with one episode, then Season 2 with
        // two; null episodes give an empty list.
        media is SeriesItem -> {
            // M3U : pas d'API de détails — on regroupe les épisodes déjà connus.
            val seasons = (media.episodes ?: emptyList())
                .groupBy { it.season }
                .map { (n, eps) -> Season(n, eps) }
                .sortedBy { it.number }
            Details(seasons = seasons)
        }
        else -> Details()
    }
}
