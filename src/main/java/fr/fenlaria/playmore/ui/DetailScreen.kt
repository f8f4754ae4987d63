/*
 * Builds the phone page of a film or a series as one lazy column: the artwork with the trailer
 * loop over it, the title and its meta line, the play button (resume where the title was left),
 * Ma liste and the download, the versions of the title, the plot, then the seasons and episodes of
 * a series, the cast and the videos. The details are read from DetailsCache, loaded once per title
 * and filled in when they land; DetailMeta adds the photos, the French plot and the trailers. A
 * live channel is not a Media, so it never reaches this page: channels play from the live screen.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Episode
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.MovieItem
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Storage
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.core.Versions
import fr.fenlaria.playmore.core.language
import fr.fenlaria.playmore.core.quality
import fr.fenlaria.playmore.core.variantTags
import fr.fenlaria.playmore.core.versions
import fr.fenlaria.playmore.ui.pad.CircleButton
import fr.fenlaria.playmore.ui.pad.PlayPill
import kotlin.math.min

/** Fiche d'un film ou d'une série. */
@Composable
fun DetailScreen(
    source: Source,
    media: Media,
    catalog: Catalog,
    storage: Storage,
    isSaved: Boolean,
    onToggleList: () -> Unit,
    onBack: () -> Unit,
    play: (PlayRequest) -> Unit,
    open: (Media) -> Unit,
    openCategory: (String) -> Unit,
    openPerson: (String, String?) -> Unit,
) {
    // Starts from the cached details, if any, and takes the loaded ones when they land; a failed
    // load keeps what was there.
    val details by produceState(DetailsCache.cached(media), source, media.key) {
        value = DetailsCache.get(source, media) ?: value
    }
    val meta = rememberDetailMeta(source, media, details, catalog)
    val series = media as? SeriesItem
    val seasons = details?.seasons.orEmpty()
    val episodes = remember(seasons) { seasons.flatMap { it.episodes } }
    // The details' backdrop, else the series' own, else the poster.
    val backdrop = details?.backdrop ?: series?.backdrop ?: media.poster
    val versions = remember(catalog, media.key) { catalog.versions(media) }
    // The season shown; null until the user picks one, which shows the resumed episode's season.
    var season by remember(media.key) { mutableStateOf<Int?>(null) }
    val target = playTarget(media, episodes, storage, backdrop)
    val shownSeason = season ?: target?.request?.season ?: seasons.firstOrNull()?.number
    val shown = seasons.firstOrNull { it.number == shownSeason }?.episodes.orEmpty()
    // Plays an episode with every episode of the series queued after it, and keeps it as the one
    // to resume.
    val pick: (Episode) -> Unit = { ep ->
        storage.saveLastEpisode(media.key, ep.id)
        play(media.request(ep, episodes, backdrop))
    }

    LazyColumn(
        Modifier.fillMaxSize().background(Color.Black),
        contentPadding = PaddingValues(bottom = 40.dp + tabBarSpace),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item(key = "hero") {
            // 4:3 of the width on a phone; on wider screens, at most 55 % of the screen's height, so
            // that the title and the play button begin on the first screen.
            val screen = LocalConfiguration.current
            val hero = if (M.compact) Modifier.aspectRatio(4f / 3f) else Modifier.height(min(screen.screenWidthDp * 0.75f, screen.screenHeightDp * 0.55f).dp)
            Box(Modifier.fillMaxWidth().then(hero), contentAlignment = Alignment.TopStart) {
                // The loop only runs while the profile allows trailers; the artwork stays
                // underneath until it is revealed.
                ArtworkWithTrailer(
                    artworkUrl = backdrop,
                    title = media.title,
                    videoId = meta.trailerId?.takeIf { trailerAllowed() },
                    modifier = Modifier.fillMaxSize(),
                    muted = meta.muted,
                    onPlaying = { meta.playing = it },
                    onFailed = { meta.nextTrailer(it) },
                )
                BottomFade(Modifier.align(Alignment.BottomCenter))
                BackCircle(onBack, Modifier.statusBarsPadding().padding(16.dp))
                if (meta.playing) {
                    TrailerSoundButton(meta.muted, Modifier.align(Alignment.BottomEnd).padding(16.dp)) { meta.muted = !meta.muted }
                }
            }
        }
        item(key = "head") {
            Column(Modifier.padding(horizontal = M.gutter), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(media.title, style = pm(PmText.title, FontWeight.Bold))
                // Year, two genres, duration and rating, each only when known.
                val line = buildList {
                    media.year?.let { add(it) }
                    addAll(Titles.genres(details?.genre ?: media.genre, 2))
                    details?.duration?.let { add(compactDuration(it)) }
                    (details?.rating ?: media.rating)?.takeIf { it > 0 }?.let { add("★ %.1f".format(it)) }
                }
                if (line.isNotEmpty()) Text(line.joinToString(" · "), style = pm(PmText.subheadline, color = Color.White.copy(alpha = 0.8f)))
                catalog.category(media.categoryId)?.let { c ->
                    NavLink(label = Titles.category(c.name), onClick = { openCategory(c.id) })
                }
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A series has nothing to play until its episodes are known.
                    target?.let { t ->
                        PlayPill(t.label, t.progress) { play(t.request) }
                    }
                    CircleButton(if (isSaved) "check" else "plus", onToggleList)
                    if (media is MovieItem && target != null) DownloadButton(target.request, dark = false)
                }
                // The other versions of the title (language, quality) open their own page.
                if (versions.size > 1) VersionMenu(VersionChoice(media, versions, catalog, open))
                meta.plot(media, details)?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = pm(PmText.body, color = Color.White.copy(alpha = 0.85f)).copy(lineHeight = 22.sp))
                }
            }
        }
        if (series != null && seasons.isNotEmpty()) {
            // One chip per season, only when there are several.
            if (seasons.size > 1) item(key = "seasons") {
                LazyRow(contentPadding = PaddingValues(horizontal = M.gutter), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(seasons, key = { it.number }) { s ->
                        Chip(seasonLabel(s.number), s.number == shownSeason) { season = s.number }
                    }
                }
            }
            items(shown, key = { "e${it.id}" }) { ep ->
                val request = media.request(ep, episodes, backdrop)
                Column(Modifier.padding(horizontal = M.gutter), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) { EpisodesItem(ep, backdrop ?: "", series.title, pick) }
                        EpisodeDownloadButton(request)
                    }
                    EpisodeDownloadProgress(request)
                }
            }
        }
        item(key = "cast") {
            CastSection(details?.cast, meta.photos, 8.dp, openPerson, Modifier.padding(horizontal = M.gutter))
        }
        item(key = "videos") {
            VideoShelf(meta.videos, Modifier.padding(horizontal = M.gutter))
        }
    }
}

/** Menu déroulant des versions du titre : langue, qualité et marques de chaque version. */
@Composable
private fun VersionMenu(choice: VersionChoice) {
    var expanded by remember { mutableStateOf(false) }
    fun label(m: Media) = (listOf(Versions.languageName(choice.catalog.language(m)), Versions.qualityName(choice.catalog.quality(m))) +
        choice.catalog.variantTags(m)).joinToString(" · ")
    Box {
        Row(
            Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.14f))
                .pressable { expanded = true }.padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${choice.all.size} versions · ${label(choice.media)}", style = pm(PmText.footnote, FontWeight.SemiBold))
            Lucide("chevron-down", size = 14.dp)
        }
        DropdownMenu(expanded, { expanded = false }, containerColor = Color(0xFF2C2C2E)) {
            choice.all.forEach { m ->
                DropdownMenuItem(
                    text = { Text(label(m), style = pm(PmText.callout)) },
                    trailingIcon = if (m.key == choice.media.key) ({ Lucide("check", size = 16.dp) }) else null,
                    onClick = { expanded = false; if (m.key != choice.media.key) choice.pick(m) },
                )
            }
        }
    }
}

/** Ce que lance le bouton de lecture : le film, ou l'épisode à reprendre (le dernier lancé, sinon
 *  le premier) ; null pour une série dont les épisodes ne sont pas encore connus. */
private fun playTarget(media: Media, episodes: List<Episode>, storage: Storage, backdrop: String?): PlayTarget? {
    if (media is MovieItem) {
        val request = media.request(null, emptyList(), backdrop)
        val progress = storage.fraction(request.key)
        return PlayTarget(if (progress != null) "Reprendre" else "Regarder", progress, request)
    }
    val last = storage.lastEpisode(media.key)?.let { id -> episodes.firstOrNull { it.id == id } }
    val ep = last ?: episodes.firstOrNull() ?: return null
    val request = media.request(ep, episodes, backdrop)
    return PlayTarget((if (last != null) "Reprendre" else "Regarder") + " S${ep.season} É${ep.episode}", storage.fraction(request.key), request)
}

/** Titre d'une saison dans la liste des épisodes. */
fun seasonLabel(number: Int): String = "Saison $number"

/**
 * The request that plays this title: the film itself when [ep] is null, else the episode [ep]
 * with the episodes after it in [eps] queued. [backdrop] is the picture the player shows.
 */
fun Media.request(ep: Episode?, eps: List<Episode>, backdrop: String?): PlayRequest {
    val film = PlayRequest("movie:$id", (this as? MovieItem)?.url ?: "", title, mediaKey = key, image = backdrop ?: poster, year = year)
    return if (ep == null) film else film.copy(queue = eps).next(ep)
}
