/*
 * Builds the TV live page: a row of category tabs (favourites first) with four layout buttons,
 * then the channels of the chosen category in the chosen layout. The list gives one row per
 * channel, and the focused row also shows what comes next; the grid gives one tile per channel;
 * the columns give each channel's card over its remaining schedule; the guide gives each channel's
 * card beside its programmes. The channel that last took focus is the chosen one, and its
 * programmes are handed to the list and the grid. Selecting a channel plays it through playLive;
 * in the guide a long press adds it to or removes it from the favourites, and in the columns it
 * opens the channel's menu, which does the same.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Category
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.ui.Artwork
import fr.fenlaria.playmore.ui.Epg
import fr.fenlaria.playmore.ui.Gold
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.clock
import fr.fenlaria.playmore.ui.guide
import fr.fenlaria.playmore.ui.laidOut
import fr.fenlaria.playmore.ui.length
import fr.fenlaria.playmore.ui.liveKey
import fr.fenlaria.playmore.ui.nowOn
import fr.fenlaria.playmore.ui.pm
import fr.fenlaria.playmore.ui.progress
import kotlinx.coroutines.delay

/** Dispositions du direct, dans l'ordre de leurs boutons, avec leur icône. */
private enum class LiveLayout(val icon: String) {
    LIST("list"),
    GRID("layout-grid"),
    COLUMNS("columns-3"),
    GUIDE("calendar-days"),
}

/** TV en direct : onglets de catégories (favoris en tête), choix de la disposition, puis les
 *  chaînes de la catégorie. [toggle] ajoute ou retire une chaîne des favoris. */
@Composable
internal fun TvLive(catalog: Catalog, src: Source, myList: List<String>, toggle: (LiveItem) -> Unit, playLive: (LiveItem) -> Unit) {
    // L'onglet des favoris, puis les catégories du direct.
    val tabs = remember(catalog) { listOf(Category("favorites", "Favoris", Kind.LIVE)) + catalog.categories(Kind.LIVE) }
    val categoryState = remember { mutableStateOf<Category?>(null) }
    // Favourites keep the order of myList; keys the catalog does not know are dropped.
    val favorites = remember(catalog, myList.toList()) { myList.mapNotNull { key -> catalog.live.firstOrNull { liveKey(it) == key } } }
    // Sans choix : les favoris s'il y en a, sinon la première catégorie.
    val category = categoryState.value ?: tabs.getOrNull(if (favorites.isEmpty()) 1 else 0) ?: tabs[0]
    val channels = remember(catalog, category.id, favorites) {
        if (category.id == "favorites") favorites else catalog.live.filter { it.categoryId == category.id }
    }
    var layout by remember { mutableStateOf(LiveLayout.LIST) }
    // La chaîne qui a pris le focus en dernier, et ses programmes.
    var selected by remember { mutableStateOf<LiveItem?>(null) }
    val programmes = selected?.let { guide(src, it).laidOut() } ?: emptyList()

    // Le focus va à la première chaîne, sinon à l'onglet des favoris.
    val first = remember { FocusRequester() }
    val favTab = remember { FocusRequester() }
    LaunchedEffect(category.id, layout) {
        delay(200)
        runCatching { first.requestFocus() }.onFailure { runCatching { favTab.requestFocus() } }
    }

    Column(Modifier.fillMaxSize().background(Color.Black).padding(top = TvM.safeY + 90.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LazyRow(
                Modifier.weight(1f),
                contentPadding = PaddingValues(start = TvM.safeX, end = 24.dp, top = 12.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(tabs.size, key = { tabs[it].id }) { i -> CategoryTabItem(tabs, category.id, favTab, categoryState)(this, i) }
            }
            Row(Modifier.padding(end = TvM.safeX), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LiveLayout.entries.forEach { l ->
                    TvCircleButton(l.icon, Modifier.then(if (l == layout) Modifier.border(2.dp, Color.White, RoundedCornerShape(50)) else Modifier)) { layout = l }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        if (channels.isEmpty()) {
            if (category.id == "favorites") TvEmpty("star", "Aucune chaîne favorite", "Ajoutez une chaîne par un appui long, dans les colonnes ou le guide.")
            else TvEmpty("tv", "Aucune chaîne", null)
        } else when (layout) {
            LiveLayout.LIST -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = TvM.safeX, end = TvM.safeX, bottom = TvM.safeY),
                content = TvLiveListContent(channels, src, 12f, programmes, playLive, { selected = it }, first),
            )
            LiveLayout.GRID -> LazyVerticalGrid(
                GridCells.Adaptive(TvM.channel + 20.dp),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = TvM.safeX, end = TvM.safeX, top = 10.dp, bottom = TvM.safeY),
                verticalArrangement = Arrangement.spacedBy(30.dp),
                horizontalArrangement = Arrangement.spacedBy(30.dp),
                content = TvLiveGridContent(channels, src, programmes, playLive, { selected = it }, first),
            )
            // Une colonne par chaîne, clé par son id.
            LiveLayout.COLUMNS -> LazyRow(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = TvM.safeX, end = TvM.safeX, top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(30.dp),
            ) {
                items(channels.size, ColumnsItemKey({ _, ch -> ch.id }, channels), ColumnsItemContentType(channels)) { i ->
                    LiveColumnItem(channels, src, 420.dp, myList, toggle, playLive, first)(this, i)
                }
            }
            LiveLayout.GUIDE -> LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = TvM.safeX, top = 10.dp, bottom = TvM.safeY),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                items(channels.size, key = { channels[it].id }) { i -> GuideItemContent(channels[i], myList, toggle, playLive, i, first)(this) }
            }
        }
    }
}

/** Onglet d'une catégorie du direct : pilule blanche au focus, discrète quand il est choisi. */
@Composable
internal fun LiveTab(cat: Category, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val f = rememberTvFocus()
    val c = if (f.focused) Color.Black else if (selected) Color.White else Color.White.copy(alpha = 0.6f)
    Box(
        modifier.clip(RoundedCornerShape(50))
            .background(if (f.focused) Color.White else if (selected) Color.White.copy(alpha = 0.16f) else Color.Transparent)
            .tvClick(f, onClick)
            .padding(horizontal = 22.dp, vertical = 10.dp),
    ) {
        // The favourites tab keeps its own label; categories get the cleaned name.
        Text(if (cat.id == "favorites") cat.name else Titles.category(cat.name), style = pm(26f, FontWeight.SemiBold, c), maxLines = 1)
    }
}

/** Lignes de la disposition en liste : une entrée par chaîne, espacées de [spacing] dp. Une entrée
 *  est choisie tant que le focus est sur elle. */
internal fun tvLiveListContent(
    channels: List<LiveItem>, source: Source, spacing: Float, programmes: List<Programme>,
    onSelect: (LiveItem) -> Unit, onFocus: (LiveItem) -> Unit, requester: FocusRequester, scope: LazyListScope,
) {
    scope.items(channels.size, ItemsIndexedKey({ _, ch: LiveItem -> ch.id }, channels), ItemsIndexedContentType(channels)) { index ->
        val item = channels[index]
        var focused by remember { mutableStateOf(false) }
        Box(Modifier.padding(vertical = (spacing / 2).dp).onFocusChanged { focused = it.hasFocus }) {
            TvLiveChannelEntry(item, nowOn(guide(source, item)), focused, programmes, onSelect, onFocus, requester, index)()
        }
    }
}

/** Entrée d'une chaîne dans la liste : logo, nom, programme en cours et son avancement. Choisie
 *  ([isSelected]), elle montre aussi les trois programmes suivants de [items]. Seule l'entrée 0
 *  porte [requester]. */
@Composable
internal fun tvLiveChannelEntry(
    item: LiveItem, programme: Programme?, isSelected: Boolean, items: List<Programme>,
    onSelect: (LiveItem) -> Unit, onFocus: (LiveItem) -> Unit, requester: FocusRequester, index: Int,
) {
    val f = rememberTvFocus()
    LaunchedEffect(f.focused) { if (f.focused) onFocus(item) }
    val fg = if (f.focused) Color.Black else Color.White
    Column(
        Modifier.fillMaxWidth()
            .then(if (index == 0) Modifier.focusRequester(requester) else Modifier)
            .clip(RoundedCornerShape(16.dp))
            .background(if (f.focused) Color.White else Color.White.copy(alpha = 0.07f))
            .tvClick(f) { onSelect(item) }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            Box(Modifier.width(128.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.08f))) {
                Artwork(item.logo, Titles.clean(item.name), Modifier.fillMaxSize().padding(10.dp), fit = true)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(Titles.clean(item.name), style = pm(30f, FontWeight.SemiBold, fg), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(programme?.title ?: "Pas de programme", style = pm(24f, color = fg.copy(alpha = 0.6f)), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (programme != null) Text(programme.start.clock() + " – " + programme.stop.clock(), style = pm(22f, color = fg.copy(alpha = 0.6f)))
        }
        if (programme != null) Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(fg.copy(alpha = 0.2f))) {
            Box(Modifier.fillMaxHeight().fillMaxWidth(progress(programme)).background(if (f.focused) Color.Black else Gold))
        }
        // Ce qui suit le programme en cours.
        if (isSelected) {
            val after = programme?.stop ?: (System.currentTimeMillis() / 1000)
            items.filter { it.start >= after }.take(3).forEach { p ->
                Text(p.start.clock() + " · " + p.title, style = pm(24f, color = fg.copy(alpha = 0.75f)), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Cases de la disposition en grille : une tuile par chaîne ; sous la tuile qui a le focus, le
 *  programme suivant de la chaîne choisie ([programmes]). */
internal fun tvLiveGridContent(
    channels: List<LiveItem>, source: Source, programmes: List<Programme>,
    onSelect: (LiveItem) -> Unit, onFocus: (LiveItem) -> Unit, requester: FocusRequester, scope: LazyGridScope,
) {
    scope.items(channels.size, ItemKeyLookup({ (it as LiveItem).id }, channels), null, ItemTypeLookup(ItemTypeNull, channels)) { index ->
        val item = channels[index]
        var focused by remember { mutableStateOf(false) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TvCard(
                RoundedCornerShape(12.dp),
                Modifier.then(if (index == 0) Modifier.focusRequester(requester) else Modifier)
                    .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus(item) },
                onClick = { onSelect(item) },
            ) { selected -> LiveGridTile(TvM.channel, item, guide(source, item))(selected) }
            Text(Titles.clean(item.name), style = pm(24f, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = TvM.channel))
            val next = if (focused) programmes.firstOrNull { it.start >= System.currentTimeMillis() / 1000 } else null
            if (next != null) Text("À suivre : " + next.start.clock() + " · " + next.title, style = pm(22f, color = Color.White.copy(alpha = 0.6f)),
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = TvM.channel))
        }
    }
}

/** Image d'une tuile : coins arrondis de [shape], cadre blanc quand elle est choisie. */
@Composable
internal fun TilePicture(selected: Boolean, shape: Dp, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val s = RoundedCornerShape(shape)
    Box(modifier.clip(s).then(if (selected) Modifier.border(4.dp, Color.White, s) else Modifier), content = content)
}

/** Pastille d'une chaîne : son numéro, sinon son nom, et sous elle l'avancement du programme en
 *  cours sur [size] de large quand il est connu. */
@Composable
internal fun ChannelBadge(item: LiveItem, progress: Float?, size: Dp) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 10.dp, vertical = 4.dp)) {
            Text(item.num?.toString() ?: Titles.clean(item.name), style = pm(20f, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (progress != null) Box(Modifier.width(size).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.3f))) {
            Box(Modifier.fillMaxHeight().fillMaxWidth(progress).background(Gold))
        }
    }
}

/** Ligne du guide : la carte de la chaîne (lecture ; appui long : favori, étoile dorée), puis, avec
 *  [upcoming], ses programmes à partir de celui en cours, [programme] (sinon celui en cours) mis en
 *  avant. Les programmes sont ceux du guide déjà chargé. */
@Composable
internal fun GuideCard(
    ch: LiveItem, programme: Programme?, upcoming: Boolean, favorites: List<String>,
    onToggleFavorite: (LiveItem) -> Unit, onPlay: (LiveItem) -> Unit, requester: FocusRequester?,
) {
    val progs = Epg.cached(ch).laidOut().filter { it.stop > System.currentTimeMillis() / 1000 }
    val shown = programme ?: nowOn(progs)
    val fav = liveKey(ch) in favorites
    Row(Modifier.height(150.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        TvCard(
            RoundedCornerShape(14.dp),
            Modifier.width(TvM.channel).fillMaxHeight().then(if (requester != null) Modifier.focusRequester(requester) else Modifier),
            onClick = { onPlay(ch) },
            onLong = { onToggleFavorite(ch) },
        ) { focused ->
            Box(Modifier.fillMaxSize().background(if (focused) Color.White.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.08f))) {
                Artwork(ch.logo, Titles.clean(ch.name), Modifier.fillMaxSize().padding(22.dp), fit = true)
                if (fav) Lucide("star", Modifier.align(Alignment.TopEnd).padding(10.dp), 20.dp, Gold)
            }
        }
        if (upcoming) LazyRow(Modifier.fillMaxHeight(), contentPadding = PaddingValues(end = TvM.safeX), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by start time, which laidOut makes unique.
            itemsIndexed(progs, key = StartKey) { _, p ->
                val on = p == shown
                Column(
                    Modifier.width(360.dp).fillMaxHeight().clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = if (on) 0.16f else 0.06f)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(p.start.clock() + " · " + length(p.start, p.stop), style = pm(22f, if (on) FontWeight.SemiBold else FontWeight.Normal, if (on) Gold else Color.White.copy(alpha = 0.6f)))
                    Text(p.title, style = pm(26f, FontWeight.Medium), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (on) Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.2f))) {
                        Box(Modifier.fillMaxHeight().fillMaxWidth(progress(p)).background(Gold))
                    }
                }
            }
        }
    }
}
