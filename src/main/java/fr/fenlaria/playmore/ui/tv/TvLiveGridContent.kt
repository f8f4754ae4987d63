/*
 * Holds the channel list, source, programme guide, the select and focus callbacks and one focus
 * requester. When run on a LazyGridScope, it passes all of them, together with that scope, to
 * tvLiveGridContent.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.ui.focus.FocusRequester
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.Source

// Grid content builder; forwards its captured state to tvLiveGridContent.
class TvLiveGridContent(
    private val channels: List<LiveItem>,
    private val source: Source,
    private val programmes: List<Programme>,
    private val onSelect: (LiveItem) -> Unit,
    private val onFocus: (LiveItem) -> Unit,
    private val requester: FocusRequester,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Nothing is copied or filtered: the same list and callback references reach
        // tvLiveGridContent every time the grid runs this builder.
        tvLiveGridContent(
            channels = channels,
            source = source,
            programmes = programmes,
            onSelect = onSelect,
            onFocus = onFocus,
            requester = requester,
            scope,
        )
    }
}
