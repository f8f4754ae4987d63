/*
 * Renders one live-grid cell for the item at index i: it looks up the item, takes what
 * nowOn(guide(src, item)) returns, and passes that programme both to LiveButton and to the overlay,
 * together with dead() and compact (compact tiles).
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Source

/** Content of a single tile in the live grid: a [LiveButton] with the programme currently on air. */
class LiveTilesItemContent(
    private val items: List<LiveItem>,
    private val src: Source,
    private val favorites: List<String>,
    private val onToggleFavorite: (LiveItem) -> Unit,
    private val onPlay: (LiveItem) -> Unit,
    private val compact: Boolean
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Index i must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
        val item = items[i]
        val now = nowOn(guide(src, item))
        val dead = item.dead()
        // The trailing lambda supplies the overlay drawn as the button's content.
        LiveButton(item, favorites, onToggleFavorite, onPlay, programme = now) {
            LiveTileOverlay(compact, now, item, dead)
        }
    }

}
