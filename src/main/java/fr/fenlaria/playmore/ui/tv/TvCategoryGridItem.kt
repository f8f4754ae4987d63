/*
 * Renders one poster tile of a category grid. For the grid index it picks the matching Media,
 * builds a rounded 2:3 card and hands it to TvCard with the poster artwork as its body. The click
 * handler is remembered and rebuilt only when onOpen or the media changes. Only the tile at index 0
 * is bound to the shared FocusRequester, so the grid has one place to take initial focus.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.ui.Artwork

internal class TvCategoryGridItem(val items: List<Media>, val first: FocusRequester, val onOpen: (Media) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, index: Int) {
      // The index comes from the grid and must fall inside items; otherwise the lookup throws.
      val media = items[index]
      // The corners are 14dp, and the height follows from aspectRatio(0.6666667f): a tile 120dp
      // wide is 180dp tall.
      val shape = RoundedCornerShape(14.dp)
      // Only the first tile of the grid receives the initial focus
      val modifier = Modifier.fillMaxWidth().aspectRatio(0.6666667f)
        .then(if (index == 0) Modifier.focusRequester(first) else Modifier)
      // The lambda is built on first composition or when onOpen or media differ; otherwise TvCard
      // keeps receiving the same onClick instance.
      val onClick = remember(onOpen, media) { { onOpen(media) } }
      // The card body draws the poster to fill the card.
      TvCard(shape, modifier, onClick) {
          Artwork(media.poster, media.title, Modifier.fillMaxSize())
      }
  }
}
