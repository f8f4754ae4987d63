/*
 * Builds the home screen for one content kind. It derives the shelf lists from the catalog once
 * per catalog and kind (and per list contents for the recents and my-list shelves), then lays them
 * out as items of one lazy column. On wide layouts a hero carousel and an ambient glow share a
 * remembered hero index. The list's scroll distance is converted to dp, published to the top bar
 * through LocalTopScroll, and used to slide the glow. User actions leave only through the
 * callbacks.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.PlayRequest
import fr.fenlaria.playmore.core.SeriesItem
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Storage
import fr.fenlaria.playmore.core.Titles
import fr.fenlaria.playmore.ui.pad.AmbientGlow
import fr.fenlaria.playmore.ui.pad.LocalTopScroll
import fr.fenlaria.playmore.ui.pad.PadHero
import fr.fenlaria.playmore.ui.pad.padBarSpace
import fr.fenlaria.playmore.ui.pad.padFeatured

/** Home screen for one kind of content: shelves of the catalog, with a hero on wide layouts. */
@Composable
fun HomeScreen(
    catalog: Catalog,
    kind: Kind,
    src: Source,
    myList: List<String>,
    recents: List<String>,
    storage: Storage,
    onOpen: (Media) -> Unit,
    onCategory: (String?) -> Unit,
    onPlay: (PlayRequest) -> Unit = {},
    onToggleList: (String) -> Unit = {},
) {
    val films = kind == Kind.MOVIE

    val topRated = remember(catalog, kind) { catalog.topRated(kind, 10) }
    val recent = remember(catalog, kind) { catalog.recent(kind, 21) }
    // Keying on a copy of the list makes the shelf recompute when its ids change, even if the same
    // list object was mutated, because the stored snapshot no longer equals the new one; ids the
    // catalog cannot find are dropped and the recents order is kept.
    val continuing = remember(catalog, kind, recents.toList()) {
        recents.mapNotNull { catalog.find(it) }.filter { it.kind == kind }.take(20)
    }
    val mine = remember(catalog, kind, myList.toList()) {
        myList.mapNotNull { catalog.find(it) }.filter { it.kind == kind }
    }
    val cats = remember(catalog, kind) {
        // The 16-category cap is applied before empty categories are filtered out, so fewer than
        // 16 shelves can appear.
        catalog.categories(kind).take(16).map {
            Triple(it.id, Titles.category(it.name), catalog.inCategory(it.id))
        }.filter { it.third.isNotEmpty() }
    }

    // The lists above are already remembered at this point, so they are still computed when only
    // this message shows.
    if (catalog.media(kind).isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                if (films) "Cette playlist ne contient pas de films."
                else "Cette playlist ne contient pas de séries.",
                color = Pm.secondary, textAlign = TextAlign.Center,
                modifier = Modifier.padding(40.dp),
            )
        }
        return
    }

    val compact = M.compact
    val state = rememberLazyListState()

    // Featured titles only on wide layouts.
    val featured = remember(catalog, kind, compact) {
        // With an empty list the hero index stays at 0, and getOrNull below gives the glow a null
        // tint.
        if (compact) emptyList() else padFeatured(catalog, kind)
    }
    // Keyed on the featured list, so a new list restarts the carousel at its first title.
    val heroIdx = remember(featured) { mutableIntStateOf(0) }

    // How far the list has scrolled, in dp; past the first item it counts as fully scrolled.
    val density = LocalDensity.current
    val scrolled by remember {
        derivedStateOf {
            // 10 000 is far above the glow's 900 dp clamp, so the glow stays fully raised once the
            // first item has scrolled away.
            if (state.firstVisibleItemIndex > 0) 10_000f
            else density.run { state.firstVisibleItemScrollOffset.toDp().value }
        }
    }

    // Published to the top bar.
    val scroll = LocalTopScroll.current
    // Restarts on every change of the derived value; when no provider supplies LocalTopScroll,
    // nothing is published.
    LaunchedEffect(scrolled) { scroll?.offset = scrolled }

    if (!compact) {
        val current = featured.getOrNull(heroIdx.intValue)
        AmbientGlow(
            tint = current,
            // The glow slides up with the scroll, clamped at 900dp.
            modifier = Modifier.graphicsLayer {
                // Multiplying by density turns dp back into pixels: a 150 dp scroll at density 2
                // moves the glow up 300 px.
                translationY = -scrolled.coerceAtMost(900f) * density.density
            },
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .then(if (compact) Modifier.background(Color.Black) else Modifier),
        state = state,
        contentPadding = PaddingValues(bottom = 40.dp + if (compact) tabBarSpace else padBarSpace),
        verticalArrangement = Arrangement.spacedBy(if (compact) 28.dp else 44.dp),
    ) {
        if (compact) {
            // Compact layouts open on the featured deck.
            item(key = "deck") { FeaturedDeck(kind, catalog, src, onOpen) }
        } else {
            // Wide layouts open on the hero carousel.
            item(key = "hero") {
                PadHero(featured, src, myList, heroIdx.intValue, { heroIdx.intValue = it }, onOpen, onPlay, onToggleList)
            }
        }
        if (continuing.isNotEmpty()) item(key = "continue") {
            Shelf("Continuer à regarder") {
                // The index is part of the key, so an id that appears twice in the recents still
                // gets a unique key.
                items(continuing.size, key = { "c${continuing[it].key}#$it" }) { i ->
                    val m = continuing[i]
                    val d = DetailsCache.cached(m)
                    // Falls back to the series' own backdrop.
                    val bg = d?.backdrop ?: (m as? SeriesItem)?.backdrop
                    WideCard(bg, m.poster, m.title) { onOpen(m) }
                }
            }
        }
        if (mine.isNotEmpty()) item(key = "mine") {
            PosterShelf("Ma liste", mine, onOpen)
        }
        item(key = "top") {
            PosterShelf(if (films) "Top 10 : films" else "Top 10 : séries", topRated, onOpen, true)
        }
        item(key = "new") {
            // Passing null asks the caller for the whole kind rather than a single category.
            PosterShelf(if (films) "Nouveaux films" else "Nouvelles séries", recent, onOpen) { onCategory(null) }
        }
        // One shelf per non-empty category.
        items(cats.size, key = { "cat${cats[it].first}" }) { i ->
            val (id, label, items) = cats[i]
            PosterShelf(label, items, onOpen) { onCategory(id) }
        }
    }

}
