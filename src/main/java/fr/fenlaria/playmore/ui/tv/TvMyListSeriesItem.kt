/*
 * Composes the series row of the My List page as one lazy-list item, built the same way as the
 * movies row but titled "Séries TV". It draws a TvPosterShelf over series and forwards onOpen.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Media

internal class TvMyListSeriesItem(val series: List<Media>, val onOpen: (Media) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
      TvPosterShelf("S\u00e9ries TV", series, onOpen)
  }
}
