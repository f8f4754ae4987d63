/*
 * Draws the film results of a TV search as a single poster shelf titled Films, inset from the
 * start edge by TvM.safeX; clicking a poster hands it to tvSearchOpen along with the stored prefs
 * and recents state.
 */
package fr.fenlaria.playmore.ui.tv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.MovieItem

/** Rangée « Films » des résultats de recherche TV. */
class FilmsShelfItem(
    private val films: List<MovieItem>,
    private val prefs: SharedPreferences,
    private val onOpen: (Media) -> Unit,
    private val recents: MutableState<List<String>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(Modifier.padding(start = TvM.safeX)) {
            // Each click passes tvSearchOpen the same prefs, onOpen and recents captured at
            // construction, plus the clicked film.
            TvPosterShelf("Films", films, onOpen = { tvSearchOpen(prefs, onOpen, recents, it) }, topPadding = 24.dp)
        }
    }
}
