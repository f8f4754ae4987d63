/*
 * Builds the channels row of the My List page. It remembers a LazyListScope block that emits one
 * TvChannelTile per LiveItem, keyed by id, and hands that block to TvShelf under the title
 * "Chaînes". The block is rebuilt only when the channels or onPlay change. Inside
 * the block, each tile remembers its own click lambda, which calls onPlay with that item.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.fenlaria.playmore.core.LiveItem

internal class TvMyListChannels(val channels: List<LiveItem>, val onPlay: (LiveItem) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
      // remember compares the list by equality, so a new list holding the same channels keeps
      // the shelf block.
      val shelfContent = remember(channels, onPlay) {
        { shelf: LazyListScope ->
          // Keys come from LiveItem.id, so two channels sharing an id produce duplicate keys, which
          // Compose lazy lists reject. contentType is always null, so every tile shares one type.
          // One tile per channel, keyed by the channel id
          shelf.items(channels.size, { index: Int -> channels[index].id }, { null }) { index ->
              // The index is supplied by items(channels.size, ...), so it always falls within the
              // list.
              val item = channels[index]
              // remember compares by equality, so an equal LiveItem in the same slot keeps its
              // earlier click lambda.
              val click = remember(onPlay, item) { { onPlay(item) } }
              TvChannelTile(item, click)
          }
        }
      }
      // TvShelf gets the remembered block as its row content.
      TvShelf("Cha\u00eenes", itemContent = shelfContent)
  }
}
