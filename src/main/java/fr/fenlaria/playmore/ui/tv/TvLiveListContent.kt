/*
 * Holds the channel list, source, a spacing value, the programme guide, the select and focus
 * callbacks and a focus requester. When run on a LazyListScope, it passes all of them and that
 * scope to tvLiveListContent.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.focus.FocusRequester
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Programme
import fr.fenlaria.playmore.core.Source

// List content builder; forwards its captured state to tvLiveListContent.
class TvLiveListContent(
    private val channels: List<LiveItem>,
    private val source: Source,
    private val spacing: Float,
    private val programmes: List<Programme>,
    private val onSelect: (LiveItem) -> Unit,
    private val onFocus: (LiveItem) -> Unit,
    private val requester: FocusRequester,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // spacing is forwarded as a plain Float with no unit conversion here. The lists are passed
        // by reference on every run of the builder.
        tvLiveListContent(
            channels = channels,
            source = source,
            spacing = spacing,
            programmes = programmes,
            onSelect = onSelect,
            onFocus = onFocus,
            requester = requester,
            scope,
        )
    }
}
