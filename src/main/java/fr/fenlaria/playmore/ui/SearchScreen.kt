/*
 * Builds the phone search screen: a field, then the films, series and channels whose name
 * contains the typed text, as shelves of one lazy column. Below two characters it shows the titles
 * last opened from search instead. Those keys live in the "playmore" preferences under
 * "recentOpened", one string joined with newlines, the same list the TV search keeps; open moves a
 * title to the front before handing it on.
 */
package fr.fenlaria.playmore.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Source
import kotlinx.coroutines.delay

/** Films, séries et chaînes dont le nom contient la saisie ; les recherches récentes sinon. */
@Composable
fun SearchScreen(catalog: Catalog, source: Source, open: (Media) -> Unit, onPlayChannel: (LiveItem) -> Unit) {
    val context = LocalContext.current
    // Mode 0 is Context.MODE_PRIVATE, the file the TV search writes too.
    val prefs = remember { context.getSharedPreferences("playmore", Context.MODE_PRIVATE) }
    var query by remember { mutableStateOf("") }
    // Set 220 ms after the last keystroke, trimmed, so the lists are filtered once per pause.
    var debounced by remember { mutableStateOf("") }
    LaunchedEffect(query) { delay(220); debounced = query.trim() }
    // An empty stored value splits into [""], which the filter drops.
    val recents = remember { mutableStateOf(prefs.getString("recentOpened", "")!!.split('\n').filter { it.isNotEmpty() }) }
    // Matching starts at 2 characters: a case-insensitive substring test, 40 hits at most.
    val movies = remember(catalog, debounced) { if (debounced.length < 2) emptyList() else catalog.movies.filter { it.title.contains(debounced, true) }.take(40) }
    val series = remember(catalog, debounced) { if (debounced.length < 2) emptyList() else catalog.series.filter { it.title.contains(debounced, true) }.take(40) }
    val live = remember(catalog, debounced) { if (debounced.length < 2) emptyList() else catalog.live.filter { it.name.contains(debounced, true) }.take(40) }
    // Stored keys the catalog no longer has are skipped; the order stays most recent first.
    val past = recents.value.mapNotNull { catalog.find(it) }
    val onOpen = remember(prefs, open) { { media: Media -> open(prefs, open, recents, media) } }

    LazyColumn(
        Modifier.fillMaxSize().background(Color.Black),
        contentPadding = PaddingValues(top = topInset(), bottom = 40.dp + tabBarSpace),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        item(key = "field") {
            // Champ de saisie, toujours présent.
            Row(
                Modifier.padding(horizontal = M.gutter).fillMaxWidth().height(44.dp)
                    .clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.10f))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Lucide("search", size = 18.dp, tint = Pm.secondary)
                // The placeholder sits under the field and goes with the first character.
                Box(Modifier.weight(1f)) {
                    if (query.isEmpty()) Text("Films, séries, chaînes…", style = pm(PmText.body, color = Pm.secondary))
                    BasicTextField(query, { query = it }, Modifier.fillMaxWidth(), textStyle = pm(PmText.body),
                        singleLine = true, cursorBrush = SolidColor(Color.White))
                }
            }
        }
        when {
            // Below two characters: the titles last opened from search, if any.
            debounced.length < 2 -> if (past.isNotEmpty()) item(key = "recent") {
                PosterShelf("Recherches récentes", past, onOpen)
            }
            movies.isEmpty() && series.isEmpty() && live.isEmpty() -> item(key = "none") {
                Text("Aucun résultat pour « $debounced »", Modifier.padding(horizontal = M.gutter),
                    style = pm(PmText.body, color = Pm.secondary))
            }
            else -> {
                if (movies.isNotEmpty()) item(key = "films") { PosterShelf("Films", movies, onOpen) }
                if (series.isNotEmpty()) item(key = "series") { SeriesShelfItem(series, prefs, open, recents)(this) }
                // Channels play at once and never enter the recent list, which holds media keys.
                if (live.isNotEmpty()) item(key = "live") { ChannelShelfItem(live, onPlayChannel)(this) }
            }
        }
    }
}

/**
 * Opens [media] from search: its key moves to the front of [recents] (12 at most, no duplicate),
 * the list is saved, then [onOpen] runs. Example: [a, b, c] and opening b gives [b, a, c].
 */
internal fun open(prefs: SharedPreferences, onOpen: (Media) -> Unit, recents: MutableState<List<String>>, media: Media) {
    recents.value = (listOf(media.key) + recents.value.filter { it != media.key }).take(12)
    prefs.edit().putString("recentOpened", recents.value.joinToString("\n")).apply()
    onOpen(media)
}
