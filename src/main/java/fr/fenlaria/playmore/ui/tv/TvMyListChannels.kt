/*
 * Builds the channels row of the My List page. It caches a LazyListScope block that emits one
 * TvChannelTile per LiveItem, keyed by id, and hands that block to TvShelf under the title
 * "Chaînes". The block is rebuilt only when the channels list instance or onPlay changes. Inside
 * the block, each tile caches its own click lambda, which calls onPlay with that item.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import fr.fenlaria.playmore.core.LiveItem

internal class TvMyListChannels(val channels: List<LiveItem>, val onPlay: (LiveItem) -> Unit) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(93086594, changed, -1, "fr.fenlaria.playmore.ui.tv.TvMyList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvPages.kt:166)")
      }
      composer.startReplaceGroup(-2121937337)
      // changedInstance compares the list by identity, so a new list holding the same channels
      // still rebuilds the shelf block.
      val invalid = composer.changedInstance(channels) or composer.changed(onPlay)
      val list = channels
      val play = onPlay
      var remembered = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        // Keys come from LiveItem.id, so two channels sharing an id produce duplicate keys, which
        // Compose lazy lists reject. contentType is always null, so every tile shares one type.
        remembered = { shelf: LazyListScope ->
          val key: (LiveItem) -> Any = { it.id }
          val contentType: (LiveItem) -> Any? = { null }
          // One tile per channel, keyed by the channel id
          val channelTile: (LazyItemScope, Int, Composer, Int) -> Unit = { itemScope, index, itemComposer, itemChanged ->
            sourceInformation(itemComposer, "C152@7074L22:LazyDsl.kt#428nma")
            var dirty = if ((itemChanged and 6) == 0) {
              (if (itemComposer.changed(itemScope)) 4 else 2) or itemChanged
            } else {
              itemChanged
            }
            if ((itemChanged and 0x30) == 0) {
              dirty = dirty or (if (itemComposer.changed(index)) 32 else 16)
            }
            if ((dirty and 0x93) == 146 && itemComposer.skipping) {
              itemComposer.skipToGroupEnd()
            } else {
              if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
              }
              // The index is supplied by items(list.size, ...), so it always falls within the
              // list.
              val item = list[index]
              itemComposer.startReplaceGroup(-1485514456)
              itemComposer.startReplaceGroup(229175401)
              // changed(item) compares by equality, so an equal LiveItem in the same slot keeps
              // its earlier click lambda.
              val itemInvalid = itemComposer.changed(play) or itemComposer.changed(item)
              var onClick = itemComposer.rememberedValue()
              if (itemInvalid || onClick === Composer.Empty) {
                onClick = { play(item) }
                itemComposer.updateRememberedValue(onClick)
              }
              @Suppress("UNCHECKED_CAST")
              val click = onClick as () -> Unit
              itemComposer.endReplaceGroup()
              TvChannelTile(item, click, itemComposer, 0)
              itemComposer.endReplaceGroup()
              if (isTraceInProgress()) {
                traceEventEnd()
              }
            }
          }
          @Suppress("UNCHECKED_CAST")
          shelf.items(list.size,
            { index: Int -> key(list[index]) },
            { index: Int -> contentType(list[index]) },
            composableLambdaInstance(-632812321, true, channelTile) as @Composable LazyItemScope.(Int) -> Unit)
        }
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val shelfContent = remembered as (LazyListScope) -> Unit
      composer.endReplaceGroup()
      // TvShelf gets the cached block as its row content; the other slots take null and 0.0f.
      TvShelf("Cha\u00eenes", null, null, 0.0f, shelfContent, composer, 6, 14)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
