/*
 * Shows live channels as a titled shelf, handing Shelf a lazy-list content lambda that emits one
 * ChannelTile per channel.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.fenlaria.playmore.core.LiveItem

internal class ChannelShelfItem(
    private val channels: List<LiveItem>,
    private val onPlay: (LiveItem) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered on channels and onPlay, so Shelf keeps one content lambda until either
        // changes.
        val shelf = remember(channels, onPlay) {
            {
                // Keyed by id, so tiles keep their state across reorders; duplicate ids make the
                // lazy list throw.
                shelfScope: LazyListScope ->
                shelfScope.items(channels,
                    key = { item -> item.id }, itemContent = { item ->
                        val play = remember(onPlay, item) { { onPlay(item) } }
                        ChannelTile(item = item, onPlay = play)
                    })
            }
        }

        Shelf(title = "Chaînes", shelf = shelf)
    }
}
