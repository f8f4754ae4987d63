/*
 * Builds the TV page of a film or a series as one lazy column: the backdrop with the title, its
 * meta line, plot and action row (play or resume, Ma liste), the other versions of the title, then
 * for a series one row of episodes per season, and the cast. The details are read from
 * DetailsCache, loaded once per title and filled in when they land; DetailMeta adds the cast photos
 * and the French plot. Focus goes to the play button once the page is laid out.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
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
import fr.fenlaria.playmore.core.versions
import fr.fenlaria.playmore.ui.Artwork
import fr.fenlaria.playmore.ui.DetailsCache
import fr.fenlaria.playmore.ui.pm
import fr.fenlaria.playmore.ui.rememberDetailMeta
import fr.fenlaria.playmore.ui.request
import kotlinx.coroutines.delay

/** Fiche TV d'un film ou d'une série : backdrop, titre, actions, versions, épisodes par saison et
 *  distribution. [onPerson] ouvre la page d'un membre de la distribution. */
@Composable
internal fun TvDetail(
    src: Source,
    m: Media,
    catalog: Catalog,
    storage: Storage,
    inList: Boolean,
    onToggleList: () -> Unit,
    onPlay: (PlayRequest) -> Unit,
    onOpen: (Media) -> Unit,
    onPerson: (String, String?) -> Unit,
) {
    // Starts from the cached details, if any, and takes the loaded ones when they land; a failed
    // load keeps what was there.
    val details by produceState(DetailsCache.cached(m), src, m.key) {
        value = DetailsCache.get(src, m) ?: value
    }
    val meta = rememberDetailMeta(src, m, details, catalog)
    val series = m as? SeriesItem
    val seasons = details?.seasons.orEmpty()
    // The details' backdrop, else the series' own, else the poster.
    val backdrop = details?.backdrop ?: series?.backdrop ?: m.poster
    val versions = remember(catalog, m.key) { catalog.versions(m) }
    // Same split as the phone's cast section: trimmed names, blanks dropped, 12 at most.
    val cast = remember(details?.cast) {
        (details?.cast ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.take(12)
    }
    // Episode to play for a series: the last one launched, else the first; null while the
    // episodes are unknown.
    val episodes = seasons.flatMap { it.episodes }
    val last = storage.lastEpisode(m.key)?.let { id -> episodes.firstOrNull { it.id == id } }
    val episode: Episode? = last ?: episodes.firstOrNull()

    val playFocus = remember(m.key) { FocusRequester() }
    LaunchedEffect(m.key) { delay(200); runCatching { playFocus.requestFocus() } }

    LazyColumn(
        Modifier.fillMaxSize().background(Color.Black),
        contentPadding = PaddingValues(bottom = TvM.safeY + 40.dp),
        verticalArrangement = Arrangement.spacedBy(36.dp),
    ) {
        item(key = "hero") {
            Box(Modifier.fillMaxWidth().height(760.dp)) {
                Artwork(backdrop, m.title, Modifier.fillMaxSize(), showTitle = false)
                // Clear at the top, opaque black at the bottom edge, so the page runs on below.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(*softFade(0.3f, 1f))))
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.horizontalGradient(0f to Color.Black.copy(alpha = 0.6f), 0.45f to Color.Black.copy(alpha = 0.2f), 0.7f to Color.Transparent),
                    ),
                )
                Column(
                    Modifier.align(Alignment.BottomStart).padding(start = TvM.gutter, end = TvM.gutter, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(m.title.uppercase(), style = pm(60f).copy(lineHeight = 72.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Type, two genres, year and rating, each only when known.
                    val line = buildList {
                        add(if (m is MovieItem) "Film" else "Série TV")
                        addAll(Titles.genres(details?.genre ?: m.genre, 2))
                        m.year?.let { add(it) }
                        (details?.rating ?: m.rating)?.takeIf { it > 0 }?.let { add("★ %.1f".format(it)) }
                    }
                    Text(line.joinToString(" · "), style = pm(28f, color = Color.White.copy(alpha = 0.8f)))
                    meta.plot(m, details)?.takeIf { it.isNotBlank() }?.let { plot ->
                        Text(plot, maxLines = 4, overflow = TextOverflow.Ellipsis, style = pm(28f, color = Color.White.copy(alpha = 0.85f)).copy(lineHeight = 36.sp), modifier = Modifier.widthIn(max = 1000.dp))
                    }
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (m is MovieItem) {
                            // A film plays at once; a saved position turns the label into a resume.
                            val request = m.request(null, emptyList(), backdrop)
                            TvPlayPill(if (storage.fraction(request.key) != null) "Reprendre" else "Regarder", Modifier.focusRequester(playFocus)) { onPlay(request) }
                        } else if (series != null && episode != null) {
                            // Keeps the episode as the one to resume, then plays it with every
                            // episode of the series queued after it.
                            TvPlayPill((if (last != null) "Reprendre" else "Regarder") + " S${episode.season} É${episode.episode}", Modifier.focusRequester(playFocus),
                                episodeClickAction(storage, series, episode, onPlay, seasons, details))
                        }
                        TvCircleButton(if (inList) "check" else "plus", if (m is MovieItem || episode != null) Modifier else Modifier.focusRequester(playFocus)) { onToggleList() }
                    }
                }
            }
        }
        // The other versions of the title (language, quality) open their own page.
        if (versions.size > 1) item(key = "versions") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Versions", Modifier.padding(start = TvM.gutter), style = pm(30f, FontWeight.SemiBold))
                LazyRow(contentPadding = PaddingValues(horizontal = TvM.gutter - 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(versions.size, key = { versions[it].key }) { i ->
                        val v = versions[i]
                        val label = Versions.languageName(catalog.language(v)) + " · " + Versions.qualityName(catalog.quality(v))
                        TvTextButton(if (v.key == m.key) "✓ $label" else label) { if (v.key != m.key) onOpen(v) }
                    }
                }
            }
        }
        // One row of episodes per season, under its label.
        if (series != null) seasons.forEach { season ->
            item(key = "s${season.number}") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(Modifier.padding(start = TvM.gutter)) { EpisodeSeasonLabel(season)() }
                    val eps = season.episodes
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = TvM.gutter, vertical = 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(TvM.spacing),
                    ) {
                        items(eps.size, EpisodeItemKey<Episode>({ it.id }, eps), EpisodeItemContentType(EpisodeItemNullContentType, eps)) { i ->
                            TvDetailEpisodeItemContent(eps, details, series, storage, onPlay, seasons)(this, i)
                        }
                    }
                }
            }
        }
        // La distribution, avec les photos trouvées par DetailMeta.
        if (cast.isNotEmpty()) item(key = "cast") {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Distribution", Modifier.padding(start = TvM.gutter), style = pm(30f, FontWeight.SemiBold))
                LazyRow(
                    contentPadding = PaddingValues(horizontal = TvM.gutter, vertical = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                ) {
                    items(cast.size, CastItemKey<String>({ it }, cast), CastItemContentType(CastItemNullContentType, cast)) { i ->
                        CastItem(cast, cast, meta.photos, onPerson)(this, i)
                    }
                }
            }
        }
    }
}

/** Carte d'un épisode : image 16:9 (celle de l'épisode, sinon [bg]) avec sa progression, puis son
 *  numéro, son titre et son résumé. */
@Composable
internal fun EpisodeCard(ep: Episode, bg: String?, seriesTitle: String, fraction: Float?, onClick: () -> Unit) {
    Column(Modifier.width(TvM.wide * 0.8f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TvCard(RoundedCornerShape(14.dp), Modifier.fillMaxWidth().aspectRatio(16f / 9f), onClick = onClick) {
            Artwork(ep.image ?: bg, seriesTitle, Modifier.fillMaxSize(), showTitle = false)
            // Barre d'avancement en bas de l'image, bornée à 0..1.
            if (fraction != null) Box(
                Modifier.align(Alignment.BottomStart).padding(14.dp).fillMaxWidth().height(6.dp)
                    .clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.3f)),
            ) {
                Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).background(Color.White))
            }
        }
        Text("É${ep.episode} · ${ep.cleanTitle}", style = pm(26f, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
        ep.plot?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = pm(22f, color = Color.White.copy(alpha = 0.6f)), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
