/*
 * Renders one poster tile of a category grid. For the grid index it picks the matching Media,
 * builds a rounded 2:3 card and hands it to TvCard with the poster artwork as its body. The click
 * handler is cached in the composer and rebuilt only when onOpen or the media changes. Only the
 * tile at index 0 is bound to the shared FocusRequester, so the grid has one place to take initial
 * focus.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.ui.Artwork

internal class TvCategoryGridItem(val items: List<Media>, val first: FocusRequester, val onOpen: (Media) -> Unit) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
    var dirty = changed
    // Record whether the index changed since the last composition
    if ((dirty and 0x30) == 0) {
      dirty = dirty or (if (composer.changed(index)) 32 else 16)
    }
    // The whole tile is skipped only when the index bits read unchanged (16), bit 1 is clear, bit
    // 128 is set and the composer allows skipping; any other combination recomposes the tile.
    if ((dirty and 0x91) == 144 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(508681529, dirty, -1, "fr.fenlaria.playmore.ui.tv.TvCategory.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvPages.kt:59)")
      }
      // The index comes from the grid and must fall inside items; otherwise the lookup throws.
      val media = items[index]
      // The corners are 14dp, and the height follows from aspectRatio(0.6666667f): a tile 120dp
      // wide is 180dp tall.
      val shape = RoundedCornerShape(14.dp)
      // Only the first tile of the grid receives the initial focus
      val modifier = Modifier.fillMaxWidth().aspectRatio(0.6666667f)
        .then(if (index == 0) Modifier.focusRequester(first) else Modifier)
      composer.startReplaceGroup(-1158652353)
      val invalid = composer.changed(onOpen) or composer.changedInstance(media)
      var remembered = composer.rememberedValue()
      // The lambda is built on first composition (the Empty marker) or when onOpen or media
      // differ; otherwise TvCard keeps receiving the same onClick instance.
      if (invalid || remembered === Composer.Empty) {
        remembered = { onOpen(media) }
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      composer.endReplaceGroup()
      // The card body draws the poster to fill the card, and it skips itself when its own flags
      // report nothing changed.
      val posterContent: (BoxScope, Boolean, Composer, Int) -> Unit = { _, _, cardComposer, cardChanged ->
        if ((cardChanged and 0x81) == 128 && cardComposer.skipping) {
          cardComposer.skipToGroupEnd()
        } else {
          if (isTraceInProgress()) {
            traceEventStart(-1211894113, cardChanged, -1, "fr.fenlaria.playmore.ui.tv.TvCategory.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvPages.kt:61)")
          }
          Artwork(media.poster, media.title, Modifier.fillMaxSize(), false, false, null, cardComposer, 384, 56)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
      }
      // rememberComposableLambda keeps one instance under key -1211894113 across recompositions,
      // and the cast lets it pass as TvCard's BoxScope content.
      @Suppress("UNCHECKED_CAST")
      TvCard(shape, modifier, onClick, null,
        rememberComposableLambda(-1211894113, true, posterContent, composer, 54) as @Composable BoxScope.(Boolean) -> Unit,
        composer, 24576, 8)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
