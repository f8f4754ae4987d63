/*
 * Packages every input the tv home needs into a single function value. Invoking it with a
 * LazyListScope passes the captured lists, catalog and services on to tvHomeContent, which decides
 * which rows to add.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyListScope
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Storage

/**
 * Implementing (LazyListScope) -> Unit lets an instance stand in for any lazy-list content lambda.
 * The films flag reaches tvHomeContent as isFilms.
 */
internal class TvHomeRows(
    private val continuing: List<Media>,
    private val mine: List<Media>,
    private val top: List<Media>,
    private val catalog: Catalog,
    private val kind: Kind,
    private val source: Source,
    private val recents: List<String>,
    private val actions: TvActions,
    private val storage: Storage,
    private val myList: List<String>,
    private val films: Boolean,
    private val popular: List<Media>,
    private val list: List<Any?>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        scope.tvHomeContent(continuing, mine, top, catalog, kind, source, recents, actions, storage,
            myList, films, popular, list)
    }
}
