/*
 * Composes the series row of the My List page as one lazy-list item, built the same way as the
 * movies row but titled "Séries TV". It draws a TvPosterShelf over series and forwards onOpen, and
 * it skips when unchanged.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import fr.fenlaria.playmore.core.Media

internal class TvMyListSeriesItem(val series: List<Media>, val onOpen: (Media) -> Unit) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(227669283, changed, -1, "fr.fenlaria.playmore.ui.tv.TvMyList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvPages.kt:165)")
      }
      TvPosterShelf("S\u00e9ries TV", series, onOpen, false, null, 0.0f, composer, 6, 56)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
