/*
 * Composes the movies row of the My List page as one lazy-list item. It shows a TvPosterShelf
 * titled "Films" over movies and passes onOpen through for clicks.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Media

internal class TvMyListMoviesItem(val movies: List<Media>, val onOpen: (Media) -> Unit) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
      TvPosterShelf("Films", movies, onOpen)
  }
}
