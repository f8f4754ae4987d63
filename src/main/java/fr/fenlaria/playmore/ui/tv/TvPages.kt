/*
 * Builds the TV pages in Compose: a category grid, a search page driven by the D-pad, the channel
 * tile and text button they use, and the "Ma liste" page. Each page reads its items from Catalog
 * and shows them in lazy grids or rows on a black background. A chosen item goes back to the
 * caller through onOpen (Media) or onPlay (LiveItem), so navigation happens elsewhere. Pages ask
 * for focus on their first focusable element after a short delay, so the remote always starts on
 * something. Search keeps the last opened media keys in the "playmore" preferences under
 * "recentOpened", stored as one string joined with newlines.
 */
package fr.fenlaria.playmore.ui.tv

import android.content.Context
import android.content.SharedPreferences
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.MovieItem
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.ui.Artwork
import fr.fenlaria.playmore.ui.Route
import fr.fenlaria.playmore.ui.liveKey
import fr.fenlaria.playmore.ui.pm
import kotlinx.coroutines.delay

// Titre de page (toujours au même endroit)
@Composable
fun TvPageTitle(title: String) {
    // Fixed band: 44dp from the top and 58dp high. Pages compose it after their scrolling content
    // inside a Box, so it is drawn over that content.
    Box(Modifier.fillMaxWidth().padding(top = 44.dp).height(58.dp), contentAlignment = Alignment.Center) {
        // Only one line is shown; with the default overflow, a longer title is clipped rather than
        // ellipsized.
        Text(title, style = pm(38f, FontWeight.SemiBold, Color.White.copy(0.25f)), maxLines = 1)
    }
}

@Composable
internal fun TvCategory(catalog: Catalog, route: Route.Category, onOpen: (Media) -> Unit) {
    // A category name is used only when route.id is set and catalog.category finds it. Otherwise
    // the label depends on kind: MOVIE gives the films label, and any other kind gives the series
    // label. This fallback also applies when an id is set but unknown.
    val title = route.id?.let { catalog.category(it)?.name }?.let { Titles.category(it, true) }
        ?: if (route.kind == Kind.MOVIE) "Nouveaux films" else "Nouvelles séries"
    // Keyed on route only, so a catalog change alone does not rebuild the list. Int.MAX_VALUE asks
    // for the whole category, while the "recent" view is capped at 300 items.
    val list = remember(route) { route.id?.let { catalog.inCategory(it, Int.MAX_VALUE) } ?: catalog.recent(route.kind, 300) }
    // Focus sur le premier poster
    val firstFocus = remember { FocusRequester() }
    // The 150ms delay lets the grid compose item 0 and attach firstFocus. runCatching absorbs the
    // exception requestFocus throws when nothing is attached, for example when the list is empty.
    LaunchedEffect(Unit) { delay(150); runCatching { firstFocus.requestFocus() } }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // The column count is however many cells of at least poster + 40dp fit the width. The
        // 100dp top padding keeps the first row clear of the title band.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(TvM.poster + TvM.spacing),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = TvM.safeX + TvM.gutter,
                top = TvM.safeY + 100.dp, end = TvM.safeX + TvM.gutter,
                bottom = TvM.safeY + 20.dp),
            verticalArrangement = Arrangement.spacedBy(36.dp),
            horizontalArrangement = Arrangement.spacedBy(TvM.spacing)
        ) {
            // Keys must be unique within the list, because lazy grids reject duplicate keys. Only
            // index 0 receives firstFocus.
            items(list.size, key = { list[it].key }) { i -> TvCategoryGridItem(list, firstFocus, onOpen)(this, i) }
        }
        TvPageTitle(title)
    }
}

// ─────────────────────────── Recherche (saisie D-pad) ───────────────────────────

@Composable
fun TvSearch(catalog: Catalog, onOpen: (Media) -> Unit, onPlay: (LiveItem) -> Unit) {
    val ctx = LocalContext.current
    // Mode 0 is Context.MODE_PRIVATE.
    val prefs = ctx.getSharedPreferences("playmore", Context.MODE_PRIVATE)
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    val debouncedState = remember { mutableStateOf("") }
    var debounced by debouncedState
    // Every change to query restarts this effect and cancels the pending delay. debounced is
    // therefore set only 220ms after the last keystroke, and it is trimmed. Example: typing "ma"
    // quickly runs the filters once, with "ma".
    LaunchedEffect(query) { delay(220); debounced = query.trim() }
    // Read once, when the page enters composition. An empty stored value splits into [""], which
    // the filter removes. The !! cannot fail because a non-null default is supplied.
    val recentState = remember { mutableStateOf(prefs.getString("recentOpened", "")!!.split('\n').filter { it.isNotEmpty() }) }
    val recent by recentState

    // Searches only from 2 characters of the trimmed query. Matching is a case-insensitive
    // substring test over the whole movie list, keeping at most 40 hits; series and live below
    // work the same way.
    val movies = remember(debounced) { if (debounced.length < 2) emptyList() else catalog.movies.filter { it.title.contains(debounced, true) }.take(40) }
    val series = remember(debounced) { if (debounced.length < 2) emptyList() else catalog.series.filter { it.title.contains(debounced, true) }.take(40) }
    val live = remember(debounced) { if (debounced.length < 2) emptyList() else catalog.live.filter { it.name.contains(debounced, true) }.take(40) }
    // Recomputed on every recomposition, keeping the most-recent-first order. Stored keys that
    // catalog.find no longer resolves are silently skipped.
    val recentItems = recent.mapNotNull { catalog.find(it) }
    // Up to 24 items: 12 top movies followed by 12 top series, recomputed only when catalog
    // changes.
    val topRated = remember(catalog) { catalog.topRated(Kind.MOVIE, 12) + catalog.topRated(Kind.SERIES, 12) }

    // Focus directement sur le champ de saisie
    val fieldFocus = remember { FocusRequester() }
    // Focus du champ de saisie, mis à jour par le champ
    val searchFocused = remember { mutableStateOf(false) }
    // This delay is longer than the grid page's, giving the list time to lay out the field before
    // focus is requested.
    LaunchedEffect(Unit) {
        delay(400)
        runCatching { fieldFocus.requestFocus() }
    }

    // The rows are added by tvSearchContent, from the results, the recent and top-rated titles
    // and the states they read or write.
    LazyColumn(
        Modifier.fillMaxSize().background(Color.Black),
        contentPadding = PaddingValues(top = TvM.safeY + 60.dp, bottom = TvM.safeY + 20.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp),
        content = TvSearchRows(movies, series, live, recentItems, queryState, fieldFocus,
            searchFocused, recentState, prefs, onOpen, debouncedState, topRated, onPlay),
    )
}

/**
 * Ouvre un média trouvé : sa clé passe en tête des recherches récentes, sans doublon et 12 au
 * plus, enregistrées aussitôt (apply écrit en arrière-plan). Exemple : [a,b,c] et b ouvert
 * donnent [b,a,c].
 */
internal fun tvSearchOpen(prefs: SharedPreferences, onOpen: (Media) -> Unit, recents: MutableState<List<String>>, media: Media) {
    recents.value = (listOf(media.key) + recents.value.filter { k -> k != media.key }).take(12)
    prefs.edit().putString("recentOpened", recents.value.joinToString("\n")).apply()
    onOpen(media)
}

/** Lignes de la page de recherche : le champ, puis selon la requête les recherches récentes, les
 *  titres bien notés ([extras]), l'absence de résultat ou les films, séries et chaînes trouvés. */
internal fun tvSearchContent(
    movies: List<MovieItem>, series: List<SeriesItem>, channels: List<LiveItem>, items: List<Media>,
    query: MutableState<String>, firstFocus: FocusRequester, fieldFocused: MutableState<Boolean>,
    recents: MutableState<List<String>>, preferences: SharedPreferences, onOpen: (Media) -> Unit,
    debounced: MutableState<String>, extras: List<Media>, onPlay: (LiveItem) -> Unit, scope: LazyListScope,
) = with(scope) {
    // ── 1. Champ de saisie : TOUJOURS présent (query vide ou non) ─────────
    item(key = "field") { with(SearchFieldItem(fieldFocused, firstFocus, query)) { Content() } }
    // ── 2. Contenu selon la query ───────────────────────────────────────────
    val q = debounced.value
    when {
        // Branch order matters. A query shorter than 2 characters shows recent items if any
        // exist, otherwise top-rated items. Results or the "no result" message appear only from
        // 2 characters on.
        q.length < 2 && items.isNotEmpty() -> {
            item { with(RecentsItem(items, preferences, onOpen, recents)) { Content() } }
            // Clears both the stored preference and the in-memory state, so the next composition
            // falls through to the top-rated branch.
            item { TvTextButton("Effacer", Modifier.padding(horizontal = TvM.safeX)) { preferences.edit().remove("recentOpened").apply(); recents.value = emptyList() } }
        }
        q.length < 2 -> {
            item {
                Column {
                    TvRailHeader("BIEN NOTÉS")
                    LazyRow(contentPadding = PaddingValues(start = TvM.safeX),
                        horizontalArrangement = Arrangement.spacedBy(TvM.gutter)) {
                        items(extras, key = { it.key }) { item ->
                            TvMediaThumb(item, modifier = Modifier, onClick = { tvSearchOpen(preferences, onOpen, recents, item) })
                        }
                    }
                }
            }
        }
        // Reached only with a query of at least 2 characters, because the two branches above
        // catch shorter queries.
        movies.isEmpty() && series.isEmpty() && channels.isEmpty() -> item {
            Text("Aucun résultat pour « $q »", style = pm(22f, color = Color.White.copy(0.5f)), modifier = Modifier.padding(horizontal = TvM.safeX))
        }
        else -> {
            // Films and series update the recent list before opening; channels only play and
            // never touch the recent list, which holds media keys.
            if (movies.isNotEmpty()) item { FilmsShelfItem(movies, preferences, onOpen, recents)(this) }
            if (series.isNotEmpty()) item { SeriesShelfItem(series, preferences, onOpen, recents)(this) }
            if (channels.isNotEmpty()) item { TvSearchItemContent(channels, onPlay) }
        }
    }
}

/** En-tête de rangée : libellé discret, aligné sur la marge sûre comme le début des rangées. */
@Composable
fun TvRailHeader(text: String) {
    Text(text, Modifier.padding(start = TvM.safeX, bottom = 12.dp), style = pm(22f, FontWeight.SemiBold, Color.White.copy(0.55f)))
}

/** Vignette d'un média : son poster focalisable et son titre sur une ligne. */
@Composable
fun TvMediaThumb(media: Media, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.width(TvM.poster), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TvPoster(media, onClick = onClick)
        Text(media.title, style = pm(22f, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun TvTextButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The focus state drives both the background and the text colour, so the button shows on a
    // remote only when focused.
    val focus = rememberTvFocus()
    Text(text, modifier = modifier
        .clip(RoundedCornerShape(50))
        .background(if (focus.focused) Color.White.copy(0.20f) else Color.Transparent)
        .tvClick(focus, onClick)
        .padding(horizontal = 14.dp, vertical = 6.dp),
        style = pm(28f, color = if (focus.focused) Color.White else Color.White.copy(0.55f)))
}
// ─────────────────────────── Chaînes (logo en vignette 16:9) ─────

@Composable
fun TvChannelTile(ch: LiveItem, onClick: () -> Unit) {
    // Fixed width TvM.channel, with the name under a 16:9 card.
    Column(Modifier.width(TvM.channel), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TvCard(RoundedCornerShape(14.dp), Modifier.fillMaxWidth().aspectRatio(16f / 9f), onClick = onClick) {
            Box(Modifier.fillMaxSize().background(Color.White.copy(0.08f)), contentAlignment = Alignment.TopStart) {
                // The padding is 16% of the tile width on every side, and the logo is fitted
                // inside the space left.
                Artwork(ch.logo, Titles.clean(ch.name), Modifier.fillMaxSize().padding(TvM.channel * 0.16f), fit = true)
            }
        }
        Text(Titles.clean(ch.name), style = pm(22f, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// ─────────────────────────── Ma liste ───────────────────────────

@Composable
fun TvMyList(catalog: Catalog, myList: List<String>, onOpen: (Media) -> Unit, onPlay: (LiveItem) -> Unit) {
    // Each key in myList is resolved twice, as media via catalog.find and as a channel via
    // liveKey. A key matching neither is dropped, and the order of myList is kept. Nothing is
    // remembered, so every recomposition repeats these lookups.
    val media = myList.mapNotNull { catalog.find(it) }
    val movies = media.filter { it.kind == Kind.MOVIE }
    val series = media.filter { it.kind == Kind.SERIES }
    // A linear scan of the live list for each key.
    val live = myList.mapNotNull { key -> catalog.live.firstOrNull { liveKey(it) == key } }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
    // The empty state appears only when all three groups are empty.
    if (movies.isEmpty() && series.isEmpty() && live.isEmpty()) {
        TvEmpty("bookmark", "Ma liste est vide", "Ajoutez des films et des séries avec le bouton +.")
    }
    else
    LazyColumn(
        Modifier.fillMaxSize().padding(start = TvM.safeX),
        contentPadding = PaddingValues(top = TvM.safeY + 100.dp, bottom = TvM.safeY + 20.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp)
    ) {
        // The start padding is on the LazyColumn modifier, so the rows clip at the safe margin.
        if (movies.isNotEmpty()) item { TvMyListMoviesItem(movies, onOpen)(this) }
        if (series.isNotEmpty()) item { TvMyListSeriesItem(series, onOpen)(this) }
        if (live.isNotEmpty()) item { TvMyListChannels(live, onPlay)(this) }
    }
    // Composed last in the Box, so the title sits above both the empty state and the list.
    TvPageTitle("Ma liste") } }
