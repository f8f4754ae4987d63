/*
 * Packages one channel entry's state as a composable function. Each call hands the
 * captured item, programme, selection flag, guide list, callbacks, focus requester and index
 * unchanged to tvLiveChannelEntry. The fields never change after construction, so a new instance is
 * needed whenever any of these values differs.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Programme

// Composable content for one channel entry; forwards its captured state to tvLiveChannelEntry.
class TvLiveChannelEntry(
    private val item: LiveItem,
    private val programme: Programme?,
    private val isSelected: Boolean,
    private val items: List<Programme>,
    private val onSelect: (LiveItem) -> Unit,
    private val onFocus: (LiveItem) -> Unit,
    private val requester: FocusRequester,
    private val index: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        tvLiveChannelEntry(
            item = item,
            programme = programme,
            isSelected = isSelected,
            items = items,
            onSelect = onSelect,
            onFocus = onFocus,
            requester = requester,
            index = index,
        )
    }
}
