/*
 * Renders one live-grid cell for the item at index i: it looks up the item, takes what guide(src,
 * item).nowOn() returns, and passes that programme both to LiveButton and to the overlay, together
 * with dead() and c.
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
    private val favorites: List<*>,
    private val onToggleFavorite: (Any?) -> Unit,
    private val onPlay: (Any?) -> Unit,
    private val c: Boolean
) {

    @Composable
    operator fun LazyGridItemScope.invoke(i: Int) {
        // Index i must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
        val item = items[i]
        val now = guide(src, item).nowOn()
        val dead = item.dead()
        // The trailing lambda supplies the overlay drawn as the button's content.
        LiveButton(item, favorites, onToggleFavorite, onPlay, programme = now) {
            LiveTileOverlay(c, now, item, dead)
        }
    }

}
