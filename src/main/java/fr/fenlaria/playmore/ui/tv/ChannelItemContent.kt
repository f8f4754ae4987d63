/*
 * Renders the channel at index i as a TV tile that plays it through onPlay when clicked.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.LiveItem

/** Tuile chaîne d'une liste de résultats de recherche TV. */
class ChannelItemContent(
    private val items: List<LiveItem>,
    private val onPlay: (LiveItem) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be within the bounds of items or this lookup throws.
        val ch = items[i]

        TvChannelTile(ch, onClick = { onPlay(ch) })
    }
}
