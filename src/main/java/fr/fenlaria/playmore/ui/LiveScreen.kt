/*
 * Builds the phone live screen: the live categories as chips, Favoris first when there are
 * favourites, then the chosen category's channels in the layout chosen in the title bar and kept
 * in the settings: a list of rows with what is on now and next, columns of each channel's coming
 * programmes, or a grid of tiles with what is on now. A horizontal swipe across the channels moves
 * to the next or previous chip; the title bar's last icon opens multiview. A tap plays a channel;
 * a channel's long-press menu toggles the favourite and, through LocalChannelMenu, opens the
 * channel's sheet: the programmes on now and next with their reminder, recording and match panel,
 * the replay sheet and multiview. Favourites are reordered from the title bar while their chip is
 * chosen.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Sports
import fr.fenlaria.playmore.core.Titles
import kotlin.math.abs

/** Opens a channel's sheet from its tile's menu; provided by LiveScreen, null elsewhere. */
val LocalChannelMenu = compositionLocalOf<((LiveItem) -> Unit)?> { null }

/** Dispositions du direct, dans l'ordre de leurs boutons, avec leur icône. */
private enum class LiveLayout(val icon: String) { LIST("list"), COLUMNS("columns-3"), GRID("layout-grid") }

/** Le direct : les chaînes par catégorie, favoris en tête. */
@Composable
fun LiveScreen(catalog: Catalog, source: Source, myList: List<String>, onToggleFavorite: (LiveItem) -> Unit, onPlay: (LiveItem) -> Unit) {
    val model = LocalModel.current
    // Favourites are stored as liveKey values in Ma liste; their order is kept.
    val byKey = remember(catalog) { catalog.live.associateBy { liveKey(it) } }
    val favorites = myList.mapNotNull { byKey[it] }
    // Categories without a channel get no chip.
    val cats = remember(catalog) { catalog.categories(Kind.LIVE).filter { c -> catalog.live.any { it.categoryId == c.id } } }
    var category by remember { mutableStateOf(if (favorites.isEmpty()) cats.firstOrNull()?.id ?: "" else "favorites") }
    // Once the last favourite goes, so does its chip: the first category is shown instead.
    val selected = if (category == "favorites" && favorites.isEmpty()) cats.firstOrNull()?.id ?: "" else category
    val channels = if (selected == "favorites") favorites else remember(catalog, selected) { catalog.live.filter { it.categoryId == selected } }
    var ordering by remember { mutableStateOf(false) }
    var sheet by remember { mutableStateOf<LiveItem?>(null) }
    val compact = M.compact
    val layout = LiveLayout.entries.firstOrNull { it.name == model?.settings?.optString("liveLayout") } ?: LiveLayout.GRID
    val chipsState = rememberLazyListState()
    val columnsState = rememberLazyListState()

    if (catalog.live.isEmpty()) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            EmptyState("tv", "Aucune chaîne", "Cette playlist ne contient pas de chaînes en direct.")
        }
        return
    }
    Column(Modifier.fillMaxSize().background(Color.Black).padding(top = topInset())) {
        PageTitle("Direct") {
            if (selected == "favorites" && favorites.size > 1) RoundButton("arrow-up-down", { ordering = true })
            Row(Modifier.padding(horizontal = 8.dp).tourTarget("layout").clip(CircleShape).background(Color(0x66000000))) {
                LiveLayout.entries.forEach { l ->
                    Box(Modifier.size(40.dp).clip(CircleShape).background(if (l == layout) Color.White.copy(alpha = 0.2f) else Color.Transparent)
                        .clickable { model?.setSetting("liveLayout", l.name) }, contentAlignment = Alignment.Center) {
                        Lucide(l.icon, size = 20.dp, tint = if (l == layout) Color.White else Pm.secondary)
                    }
                }
            }
            if (model != null) RoundButton("layout-dashboard", { model.multiview.open = true })
        }
        val chips = buildList {
            if (favorites.isNotEmpty()) add("favorites" to "Favoris")
            addAll(cats.map { it.id to Titles.category(it.name) })
        }
        val chosen = chips.indexOfFirst { it.first == selected }
        LaunchedEffect(chosen) { if (chosen >= 0) chipsState.animateScrollToItem(chosen) }
        LazyRow(Modifier.tourTarget("chips"), chipsState, PaddingValues(horizontal = M.gutter, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(chips, key = { it.first }) { chip -> CategoryChip(chip, selected) { category = it } }
        }
        // Columns scroll sideways: a swipe changes the category only from their first or last one.
        val swipe = Modifier.categorySwipe(chips, chosen, layout, { if (layout != LiveLayout.COLUMNS) true else if (it > 0) !columnsState.canScrollForward else !columnsState.canScrollBackward }) { category = it }
        val bottom = 40.dp + tabBarSpace
        CompositionLocalProvider(LocalChannelMenu provides { sheet = it }) {
            when (layout) {
                LiveLayout.LIST -> LazyColumn(
                    swipe.fillMaxSize(),
                    contentPadding = PaddingValues(start = M.gutter, end = M.gutter, top = 8.dp, bottom = bottom),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(channels, key = { it.id }) { ch -> ChannelRow(ch, source, myList, onToggleFavorite, onPlay) }
                }
                LiveLayout.COLUMNS -> LazyRow(
                    swipe.fillMaxSize(),
                    columnsState,
                    PaddingValues(start = M.gutter, end = M.gutter, top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(M.spacing),
                ) {
                    items(channels, key = { it.id }) { ch -> ChannelColumn(ch, source, myList, onToggleFavorite, onPlay, compact, bottom) }
                }
                LiveLayout.GRID -> LazyVerticalGrid(
                    GridCells.Adaptive(M.channel),
                    swipe.fillMaxSize(),
                    contentPadding = PaddingValues(start = M.gutter, end = M.gutter, top = 8.dp, bottom = bottom),
                    horizontalArrangement = Arrangement.spacedBy(M.spacing),
                    verticalArrangement = Arrangement.spacedBy(M.spacing),
                ) {
                    val tiles = LiveTilesItemContent(channels, source, myList, onToggleFavorite, onPlay, compact)
                    items(channels.size, key = { channels[it].id }) { i -> tiles.invoke(this, i) }
                }
            }
        }
    }
    if (ordering) FavoriteOrder(favorites, { from, to -> model?.moveFavorite(from, to) }) { ordering = false }
    sheet?.let { ch -> ChannelSheet(ch, source, catalog, model, onPlay) { sheet = null } }
}

/**
 * A horizontal swipe that starts and ends on the channels, mostly sideways and at least 64dp long,
 * picks the chip after [chosen] (towards the left) or before it (towards the right), when [allowed]
 * lets that direction through at the touch. The gesture is watched before the channels see it,
 * and taken from them only once it goes sideways that way, so their taps and scrolls still work.
 */
private fun Modifier.categorySwipe(chips: List<Pair<String, String>>, chosen: Int, layout: LiveLayout, allowed: (Int) -> Boolean, onSelect: (String) -> Unit) =
    pointerInput(chips, chosen, layout) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val pass = setOf(1, -1).filter(allowed)
            // A move at least [min] long, mostly sideways, in a direction that passes.
            fun sideways(d: Offset, min: Float) = abs(d.x) > min && abs(d.x) > 2 * abs(d.y) && (if (d.x < 0) 1 else -1) in pass
            var last = down.position
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.firstOrNull { it.id == down.id }?.let {
                    last = it.position
                    // Once the finger clearly goes sideways, the swipe is taken from the channels, so no tile is tapped.
                    if (sideways(last - down.position, viewConfiguration.touchSlop)) it.consume()
                }
            } while (event.changes.any { it.pressed })
            val d = last - down.position
            if (sideways(d, 64.dp.toPx())) chips.getOrNull(chosen + if (d.x < 0) 1 else -1)?.let { onSelect(it.first) }
        }
    }

/** Ligne d'une chaîne : son logo, son nom, ce qui passe et ce qui suit. */
@Composable
private fun ChannelRow(ch: LiveItem, source: Source, myList: List<String>, onToggleFavorite: (LiveItem) -> Unit, onPlay: (LiveItem) -> Unit) {
    val progs = guide(source, ch).laidOut()
    val now = nowOn(progs)
    val next = progs.firstOrNull { it.start >= (now?.stop ?: (System.currentTimeMillis() / 1000)) }
    LiveButton(ch, myList, onToggleFavorite, onPlay, Modifier.fillMaxWidth(), programme = now) {
        Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.width(96.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.05f))) {
                Artwork(ch.logo, Titles.clean(ch.name), Modifier.fillMaxSize().padding(10.dp), fit = true)
                DeadMark(ch, Modifier.align(Alignment.TopStart))
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(Titles.clean(ch.name), style = pm(PmText.subheadline, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(now?.title ?: "Pas de programme", style = pm(PmText.footnote, color = Pm.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
                next?.let { Text("À suivre : " + it.start.clock() + " · " + it.title, style = pm(PmText.caption, color = Pm.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

/** Colonne d'une chaîne : sa tuile, puis ses programmes à venir, à faire défiler. */
@Composable
private fun ChannelColumn(ch: LiveItem, source: Source, myList: List<String>, onToggleFavorite: (LiveItem) -> Unit, onPlay: (LiveItem) -> Unit, compact: Boolean, bottom: Dp) {
    val now = System.currentTimeMillis() / 1000
    val progs = guide(source, ch).laidOut().filter { it.stop > now }
    Column(Modifier.width(M.channel + 40.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(bottom = bottom)) {
        val onNow = nowOn(progs)
        LiveButton(ch, myList, onToggleFavorite, onPlay, programme = onNow) { LiveTileOverlay(compact, onNow, ch, ch.dead()) }
        if (progs.isEmpty()) Note("Pas de programme")
        progs.forEach { p ->
            Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                ProgrammeTime(p, p.start <= now)
                Text(p.title, style = pm(PmText.footnote, FontWeight.Medium), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.08f)))
        }
    }
}

/** Fiche d'une chaîne : la regarder, son replay, le multi-écran, puis ses programmes à venir. */
@Composable
private fun ChannelSheet(ch: LiveItem, src: Source, catalog: Catalog, model: AppModel?, onPlay: (LiveItem) -> Unit, onClose: () -> Unit) {
    var replay by remember { mutableStateOf(false) }
    var match by remember { mutableStateOf<Programme?>(null) }
    val now = System.currentTimeMillis() / 1000
    // The programme on now, then the next ones.
    val coming = guide(src, ch).laidOut().filter { it.stop > now }.take(12)
    PmSheet(Titles.clean(ch.name), onClose) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            FormGroup {
                ActionRow("play", "Regarder") { onClose(); onPlay(ch) }
                // Only channels with an archive can be played back.
                if (ch.archive != null) {
                    Divider()
                    ActionRow("history", "Replay") { replay = true }
                }
                if (model != null) {
                    Divider()
                    ActionRow("layout-grid", "Ajouter au multi-écran") { onClose(); model.multiview.add(ch) }
                }
            }
            if (coming.isEmpty()) Note("Pas de programme")
            else FormGroup {
                coming.forEachIndexed { i, p ->
                    if (i > 0) Divider(16.dp)
                    ProgrammeRow(ch, p, model, now) { match = p }
                }
            }
        }
    }
    if (replay) ReplaySheet(ch, src, catalog) { replay = false }
    match?.let { MatchPanelWithClose(it) { match = null }() }
}

/** Un programme : l'heure et la durée, le titre, puis le match, le rappel et l'enregistrement. */
@Composable
private fun ProgrammeRow(ch: LiveItem, p: Programme, model: AppModel?, now: Long, onMatch: () -> Unit) {
    val onNow = p.start <= now
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            ProgrammeTime(p, onNow)
            Text(p.title, style = pm(PmText.subheadline, FontWeight.Medium), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        if (Sports.looksLikeSport(p)) ProgrammeAction("trophy", Pm.secondary, onMatch)
        if (model != null) {
            // A reminder only makes sense before the programme starts.
            if (!onNow) {
                val set = model.reminders.isSet(ch, p)
                ProgrammeAction(if (set) "bell-ring" else "bell", if (set) Gold else Pm.secondary) { model.reminders.toggle(ch, p) }
            }
            ProgrammeAction("download", Pm.secondary) { model.record(ch, p) }
        }
    }
}

/** L'heure d'un programme (« En ce moment », en or, pour celui en cours) et sa durée. */
@Composable
private fun ProgrammeTime(p: Programme, onNow: Boolean) =
    Text((if (onNow) "En ce moment" else p.start.clock()) + " · " + length(p.start, p.stop),
        style = pm(PmText.caption, FontWeight.SemiBold, if (onNow) Gold else Pm.secondary))

@Composable
private fun ProgrammeAction(icon: String, tint: Color, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Lucide(icon, size = 18.dp, tint = tint)
    }
}
