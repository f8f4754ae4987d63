/*
 * Shows a list of channels as one titled shelf of cards inside a lazy list item, and passes the
 * chosen channel to the caller's play callback.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.LiveItem

/**
 * As a LazyItemScope extension, this can only be called from a lazy list's item block; TvShelf is
 * still called when channels is empty.
 */
@Composable
internal fun LazyItemScope.TvSearchItemContent(
    channels: List<LiveItem>,
    onPlay: (LiveItem) -> Unit,
) {
    // Only the start edge gets padding.
    Box(modifier = Modifier.padding(start = TvM.safeX), contentAlignment = Alignment.TopStart) {
        TvShelf("Chaînes", spacing = 24.dp, itemContent = {
            // Channels are keyed by their id so the shelf keeps focus stable across updates; each
            // is the channel tile of ChannelItemContent.
            items(channels.size, key = { channels[it].id }) { i -> ChannelItemContent(channels, onPlay)(this, i) }
        })
    }
}
