/*
 * Adapts the TvHero composable into a lazy-list item. The catalog, kind, source, my-list ids and
 * actions are captured at construction and handed through unchanged whenever the item is invoked.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Source

internal class TvHomeHeroItem(
    private val catalog: Catalog,
    private val kind: Kind,
    private val source: Source,
    private val myList: List<String>,
    private val actions: TvActions
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TvHero(catalog = catalog, kind = kind, source = source,
            myList = myList, actions = actions)
    }
}
