/*
 * Modal sheets and helpers for the live-channel screens. PmSheet is the shared dialog shell:
 * ReplaySheet fills it with a channel's past programmes, grouped by day, and FavoriteOrder fills
 * it with a drag-to-reorder list of favourites. dayLabel and dayStart work on epoch seconds in the
 * device's local time zone, and ReplaySheet uses them to make its day groups and headers. DeadMark
 * and dead both read DeadChannels for the same check on a channel id, one as a visible badge and
 * one as a plain Boolean. DayList, LiveButton, LiveTileOverlay and ChannelTile draw the replay
 * days, the live grid's tiles and the channel shelf's cards.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.DeadChannels
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.core.Xtream

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Formats as weekday, day number and month name in French. dayLabel uses it only for dates older
 * than yesterday.
 */
private val dayFormat = SimpleDateFormat("EEEE d MMMM", Locale.FRANCE)

/** Feuille modale : titre centré, bouton de fermeture à droite, puis le contenu. */
@Composable
fun PmSheet(title: String, onClose: () -> Unit, done: String = "Fermer", content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the backdrop below cover the whole window instead of
    // the platform's default dialog width.
    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // Picks the layout below: a full-height sheet with only its top corners rounded, or a
        // centred card at most 704dp wide and 86% of the height.
        val compact = M.compact
        // The dimmed backdrop is clickable without a ripple, so a tap outside the sheet calls
        // onClose just as a system dismiss does.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(0.45f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onClose() }) {
            Column(
                modifier = (if (compact)
                    Modifier.fillMaxSize().padding(top = topInset() + 3.dp).clip(RoundedCornerShape(topStart = 38.dp, topEnd = 38.dp))
                else
                    Modifier.align(Alignment.Center).widthIn(max = 704.dp).fillMaxWidth().fillMaxHeight(0.86f).clip(RoundedCornerShape(38.dp))
                ).background(Color(0xFF1C1C1E))
                    // absorbe les clics pour ne pas fermer la feuille en touchant son contenu
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            ) {
                // A small rounded grabber bar centred at the top of the sheet.
                Box(Modifier.fillMaxWidth().padding(top = 6.dp), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(36.dp, 5.dp).clip(RoundedCornerShape(50)).background(Color(0xFF46464A)))
                }
                Box(Modifier.fillMaxWidth().height(52.dp), contentAlignment = Alignment.TopStart) {
                    // The 96dp horizontal padding keeps a long title, ellipsised on one line, from
                    // running under the done label at the end of the row.
                    Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 96.dp),
                        style = pm(PmText.headline + 1, FontWeight.SemiBold))
                    Text(done, modifier = Modifier.align(Alignment.CenterEnd).padding(end = 20.dp)
                        .pressable(onClose), style = pm(PmText.body + 1, FontWeight.SemiBold))
                }
                content()
            }
        }
    }
}

/**
 * t is in seconds. today is local midnight in seconds, so any t from midnight on, future times
 * included, is "Aujourd'hui". The 86400 seconds before that are "Hier". For example, with midnight
 * at 1,000,000, t = 990,000 gives "Hier" and t = 900,000 falls through to a capitalised date.
 */
internal fun dayLabel(t: Long): String {
    val today = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis / 1000
    return when {
        t >= today -> "Aujourd'hui"
        t >= today - 86400 -> "Hier"
        else -> dayFormat.format(Date(t * 1000)).replaceFirstChar { it.uppercase() }
    }
}

/**
 * Truncates a seconds timestamp to local midnight of its day. ReplaySheet uses this as the
 * grouping key, so every programme that starts on the same day shares one key.
 */
private fun dayStart(t: Long): Long =
    Calendar.getInstance().apply { timeInMillis = t * 1000; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis / 1000

/** Émissions passées d'une chaîne, groupées par jour (plus récent d'abord). */
@Composable
fun ReplaySheet(ch: LiveItem, src: Source, catalog: Catalog, onClose: () -> Unit) {
    val model = LocalModel.current
    // archive is a number of days and defaults to 1 when the channel gives none. With archive = 3,
    // from is now - 259,200 s. Only programmes that have already ended and started inside that
    // window are kept.
    val now = System.currentTimeMillis() / 1000
    val archive = ch.archive ?: 1
    val from = now - archive * 86400L
    // reversed() runs before groupBy, and groupBy keeps encounter order, so each day's list ends
    // up in the reverse of guide order. The descending sorted map then puts the newest day first.
    val programs = guide(src, ch)
        .filter { it.stop <= now && it.start >= from }
        .reversed()
        .groupBy { dayStart(it.start) }
        .toSortedMap(compareByDescending { it })
    PmSheet(title = "Replay · ${Titles.clean(ch.name)}", onClose = onClose) {
        if (programs.isEmpty()) EmptyState("history", "Rien à revoir pour l'instant",
            "Le guide de ${Titles.clean(ch.name)} ne remonte pas encore assez loin. Réessayez plus tard.")
        else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 40.dp)) {
            // Each day gives two items, keyed "d" and "l" plus the day key. The keys stay unique
            // because the map has one entry per day.
            programs.forEach { (day, list) ->
                item(key = "d$day") { DayLabel(day) }
                item(key = "l$day") { DayList(list, src, ch, catalog, onClose, model) }
            }
        }
    }
}

/** Réordonnancement des favoris par glisser-déposer (poignée à droite). */
@Composable
fun FavoriteOrder(channels: List<LiveItem>, onMove: (Int, Int) -> Unit, onClose: () -> Unit) {
    // The row height in pixels is the distance a drag must cover, in halves, before a row swap
    // happens.
    val rowH = 60.dp
    val rowPx = with(LocalDensity.current) { rowH.toPx() }
    // dragging holds the current list index of the dragged favourite, or null. dy is its vertical
    // offset from the row's resting place.
    var dragging by remember { mutableStateOf<Int?>(null) }
    var dy by remember { mutableFloatStateOf(0f) }
    PmSheet(title = "Modifier l'ordre", onClose = onClose, done = "OK") {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Group)) {
                channels.forEachIndexed { i, ch ->
                    val isDragged = dragging == i
                    // zIndex and the shadow lift the dragged row above its neighbours, so its
                    // translated drawing is not hidden by them.
                    Row(Modifier.fillMaxWidth().height(rowH).zIndex(if (isDragged) 1f else 0f)
                        .graphicsLayer { translationY = if (isDragged) dy else 0f; shadowElevation = if (isDragged) 12f else 0f }
                        .background(if (isDragged) Color(0xFF3A3A3C) else Group).padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Artwork(ch.logo, Titles.clean(ch.name), Modifier.size(56.dp, 32.dp), padded = true)
                        Text(Titles.clean(ch.name), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                            softWrap = false, style = pm(PmText.subheadline, FontWeight.Medium))
                        // The gesture is keyed on the slot index and the list size, so it survives
                        // the onMove calls. Later moves use dragging, not i.
                        Box(Modifier.size(44.dp).pointerInput(i, channels.size) {
                            detectDragGestures(
                                onDragStart = { dragging = i; dy = 0f },
                                onDrag = { change, amt ->
                                    change.consume(); dy += amt.y
                                    val d = dragging ?: return@detectDragGestures
                                    if (dy > rowPx / 2 && d < channels.size - 1) { onMove(d, d + 1); dragging = d + 1; dy -= rowPx }
                                    else if (dy < -rowPx / 2 && d > 0) { onMove(d, d - 1); dragging = d - 1; dy += rowPx }
                                },
                                onDragEnd = { dragging = null; dy = 0f }, onDragCancel = { dragging = null; dy = 0f })
                        }, contentAlignment = Alignment.Center) { Lucide("menu", size = 20.dp, tint = Pm.secondary) }
                    }
                    // No divider goes after the last row. The 86dp start inset is the 16dp padding
                    // plus the 56dp artwork plus the 14dp spacing, so the line starts under the
                    // name.
                    if (i < channels.lastIndex) {
                        Box(Modifier.padding(start = 86.dp).fillMaxWidth().height(0.5.dp).background(Separator))
                    }
                }
            }
        }
    }
}

/** Triangle d'avertissement si la chaîne est marquée morte. */
@Composable
fun DeadMark(ch: LiveItem, modifier: Modifier = Modifier) {
    // Emits nothing at all for channels that are not marked dead, so the modifier's padding takes
    // no space.
    if (!DeadChannels.isDead(ch.id)) return
    Box(modifier = modifier.padding(5.dp)) {
        Lucide("triangle-alert", size = 11.dp, tint = Color(0xFFFF9F0A))
    }
}

/**
 * The same DeadChannels check as DeadMark, for code outside composition that needs only the
 * Boolean.
 */
fun LiveItem.dead(): Boolean = DeadChannels.isDead(id)

/** Key of a channel in Ma liste (favourites): "live:" and its id. */
fun liveKey(ch: LiveItem): String = "live:${ch.id}"

/**
 * One day of the replay sheet: each past programme with its time and length. A tap plays it from
 * the channel's archive (timeshift URL); the download icon records it.
 */
@Composable
fun DayList(list: List<Programme>, src: Source, ch: LiveItem, catalog: Catalog, onClose: () -> Unit, model: AppModel?) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Group)) {
        list.forEachIndexed { i, p ->
            if (i > 0) Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(Separator))
            Row(
                Modifier.fillMaxWidth().clickable {
                    model?.play(PlayRequest("live:${ch.id}", Xtream.catchupUrl(src, ch.id, p.start, p.stop, catalog.timezone),
                        Titles.clean(ch.name), subtitle = p.title, live = true, channel = ch, rewound = true))
                    onClose()
                }.padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(p.start.clock(), style = pm(PmText.subheadline, FontWeight.SemiBold, Pm.secondary))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(p.title, style = pm(PmText.subheadline, FontWeight.Medium), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(length(p.start, p.stop), style = pm(PmText.caption, color = Pm.secondary))
                }
                if (model != null) Box(Modifier.size(40.dp).clip(RoundedCornerShape(50)).clickable { model.record(ch, p) }, contentAlignment = Alignment.Center) {
                    Lucide("download", size = 18.dp, tint = Pm.secondary)
                }
            }
        }
    }
}

/**
 * A channel button of the live grid: a tap plays the channel, a long press opens its menu (the
 * programme on air, then the favourite toggle). A favourite shows a gold star; [content] draws the
 * tile.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LiveButton(
    item: LiveItem,
    favorites: List<String>,
    onToggleFavorite: (LiveItem) -> Unit,
    onPlay: (LiveItem) -> Unit,
    modifier: Modifier = Modifier,
    programme: Programme? = null,
    content: @Composable () -> Unit,
) {
    val fav = liveKey(item) in favorites
    var menu by remember { mutableStateOf(false) }
    Box(modifier.clip(RoundedCornerShape(M.corner)).background(Pm.card)
        .combinedClickable(onClick = { onPlay(item) }, onLongClick = { menu = true })) {
        content()
        if (fav) Lucide("star", Modifier.align(Alignment.TopEnd).padding(6.dp), 12.dp, Gold)
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = Color(0xFF2C2C2E)) {
            programme?.let { DropdownMenuItem(text = { Text(it.title, style = pm(PmText.footnote, color = Pm.secondary), maxLines = 1) }, onClick = {}, enabled = false) }
            DropdownMenuItem(
                text = { Text(if (fav) "Retirer des favoris" else "Ajouter aux favoris", style = pm(PmText.body)) },
                leadingIcon = { Lucide("star", size = 18.dp) },
                onClick = { menu = false; onToggleFavorite(item) },
            )
            LocalChannelMenu.current?.let { open ->
                DropdownMenuItem(
                    text = { Text("Programmes et replay", style = pm(PmText.body)) },
                    leadingIcon = { Lucide("list-video", size = 18.dp) },
                    onClick = { menu = false; open(item) },
                )
            }
        }
    }
}

/**
 * Inside of a live tile: the logo on a 16:9 panel (a warning triangle when the channel is marked
 * dead), the programme's progress, then the name and the programme on air. Compact tiles use
 * smaller text.
 */
@Composable
fun LiveTileOverlay(compact: Boolean, now: Programme?, item: LiveItem, dead: Boolean) {
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.White.copy(0.05f))) {
            Artwork(item.logo, Titles.clean(item.name), Modifier.fillMaxSize().padding(if (compact) 14.dp else 20.dp), fit = true)
            if (dead) Lucide("triangle-alert", Modifier.align(Alignment.TopStart).padding(6.dp), 11.dp, Color(0xFFFF9F0A))
        }
        Box(Modifier.fillMaxWidth().height(2.dp).background(Color.White.copy(0.12f))) {
            if (now != null) Box(Modifier.fillMaxHeight().fillMaxWidth(progress(now)).background(Color.White))
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(Titles.clean(item.name), style = pm(if (compact) PmText.footnote else PmText.subheadline, FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(now?.title ?: " ", style = pm(if (compact) PmText.caption2 else PmText.caption, color = Pm.secondary),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A channel card of a shelf: its logo on a rounded 16:9 tile, its name underneath; a tap plays it. */
@Composable
fun ChannelTile(item: LiveItem, onPlay: () -> Unit) {
    Column(Modifier.width(M.channel).pressable(onPlay), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(M.corner)).background(Pm.card)) {
            Artwork(item.logo, Titles.clean(item.name), Modifier.fillMaxSize().padding(M.channel * 0.16f), fit = true)
        }
        Text(Titles.clean(item.name), style = pm(PmText.footnote, FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
