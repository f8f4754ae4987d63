/*
 * Builds the phone live screen: the live categories as chips, Favoris first when there are
 * favourites, then the chosen category's channels as a grid of tiles with what is on now. A tap
 * plays a channel; a tile's long-press menu toggles the favourite and, through LocalChannelMenu,
 * opens the channel's sheet: the programmes on now and next with their reminder, recording and
 * match panel, the replay sheet and multiview. Favourites are reordered from the title bar while
 * their chip is chosen.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Sports
import fr.fenlaria.playmore.core.Titles

/** Opens a channel's sheet from its tile's menu; provided by LiveScreen, null elsewhere. */
val LocalChannelMenu = compositionLocalOf<((LiveItem) -> Unit)?> { null }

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

    if (catalog.live.isEmpty()) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            EmptyState("tv", "Aucune chaîne", "Cette playlist ne contient pas de chaînes en direct.")
        }
        return
    }
    Column(Modifier.fillMaxSize().background(Color.Black).padding(top = topInset())) {
        PageTitle("Direct") {
            if (selected == "favorites" && favorites.size > 1) RoundButton("arrow-up-down", { ordering = true })
        }
        val chips = buildList {
            if (favorites.isNotEmpty()) add("favorites" to "Favoris")
            addAll(cats.map { it.id to Titles.category(it.name) })
        }
        LazyRow(contentPadding = PaddingValues(horizontal = M.gutter, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(chips, key = { it.first }) { chip -> CategoryChip(chip, selected) { category = it } }
        }
        CompositionLocalProvider(LocalChannelMenu provides { sheet = it }) {
            LazyVerticalGrid(
                GridCells.Adaptive(M.channel),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = M.gutter, end = M.gutter, top = 8.dp, bottom = 40.dp + tabBarSpace),
                horizontalArrangement = Arrangement.spacedBy(M.spacing),
                verticalArrangement = Arrangement.spacedBy(M.spacing),
            ) {
                val tiles = LiveTilesItemContent(channels, source, myList, onToggleFavorite, onPlay, compact)
                items(channels.size, key = { channels[it].id }) { i -> tiles.invoke(this, i) }
            }
        }
    }
    if (ordering) FavoriteOrder(favorites, { from, to -> model?.moveFavorite(from, to) }) { ordering = false }
    sheet?.let { ch -> ChannelSheet(ch, source, catalog, model, onPlay) { sheet = null } }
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
            Text((if (onNow) "En ce moment" else p.start.clock()) + " · " + length(p.start, p.stop),
                style = pm(PmText.caption, FontWeight.SemiBold, if (onNow) Gold else Pm.secondary))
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

@Composable
private fun ProgrammeAction(icon: String, tint: Color, onClick: () -> Unit) {
    Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Lucide(icon, size = 18.dp, tint = tint)
    }
}
