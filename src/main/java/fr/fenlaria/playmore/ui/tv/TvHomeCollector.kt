/*
 * Builds the rows of the tv home's lazy list. A FlowCollector adapter relays each emitted Int to a
 * callback. A LazyListScope extension always adds the hero first, then adds the continue-watching,
 * my-list and top-10 shelves in that order, each only when its list has entries, then the new
 * titles and one shelf per category.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyListScope
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Storage
import kotlinx.coroutines.flow.FlowCollector

/** Forwards each collected value to [action]. */
internal class TvHomeCollector(
    private val action: (Int) -> Unit
) : FlowCollector<Int> {
    /**
     * The callback runs inline on the collecting coroutine, so emit returns only once action has
     * finished.
     */
    override suspend fun emit(value: Int) {
        action(value)
    }
}

/**
 * The content rows of the tv home: the hero, then continue watching, my list
 * and a top 10, the new titles ([popular]) and the categories ([list], each an
 * id, name and media Triple).
 */
internal fun LazyListScope.tvHomeContent(
    continuing: List<Media>, mine: List<Media>, top: List<Media>, catalog: Catalog,
    kind: Kind, source: Source, recents: List<String>, actions: TvActions, storage: Storage,
    myList: List<String>, isFilms: Boolean, popular: List<Media>, list: List<Any?>,
) {
    // The hero has no guard, so the list always holds at least one item even when every media list
    // is empty.
    item {
        TvHomeHeroItem(catalog, kind, source, myList, actions)(this)
    }
    // A row whose list is empty is skipped entirely. For example, with mine empty and the other
    // lists filled, the rows are hero, continue watching and then the top 10.
    if (continuing.isNotEmpty()) item {
        TvHomeContinueItem(continuing, storage, actions, recents, catalog)(this)
    }
    if (mine.isNotEmpty()) item {
        TvHomeMineItem(mine, actions)(this)
    }
    if (top.isNotEmpty()) item {
        TvHomeTopItem(isFilms, top, actions)(this)
    }
    // Its « Voir tout » opens the grid of new titles (a category with no id).
    item {
        TvHomeShelfContent(isFilms, popular, actions, kind)(this)
    }
    // Keys are built from the category id, so category ids must be unique within this list. Each
    // shelf's « Voir tout » opens its category grid.
    items(list.size, TvHomeItemKey({ "cat${(it as Triple<*, *, *>).first}" }, list),
        TvHomeItemContentType(TvHomeNullContentType, list)) {
        TvHomeShelfItem(list, actions, kind)(this, it)
    }
}
