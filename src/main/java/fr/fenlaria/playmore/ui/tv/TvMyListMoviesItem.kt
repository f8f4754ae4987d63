/*
 * Composes the movies row of the My List page as one lazy-list item. It shows a TvPosterShelf
 * titled "Films" over movies and passes onOpen through for clicks. The item skips recomposition
 * when its flags show nothing changed and the composer allows skipping.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import fr.fenlaria.playmore.core.Media

internal class TvMyListMoviesItem(val movies: List<Media>, val onOpen: (Media) -> Unit) : (LazyItemScope, Composer, Int) -> Unit {
  override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(403396346, changed, -1, "fr.fenlaria.playmore.ui.tv.TvMyList.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvPages.kt:164)")
      }
      TvPosterShelf("Films", movies, onOpen, false, null, 0.0f, composer, 6, 56)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
