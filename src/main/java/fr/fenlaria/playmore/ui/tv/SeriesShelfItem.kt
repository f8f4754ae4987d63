/*
 * Shows the series results of a TV search as one poster shelf titled Séries TV, inset from the
 * start edge by TvM.safeX; a click hands the poster to tvSearchOpen together with the stored prefs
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
import fr.fenlaria.playmore.core.SeriesItem

/** Rangée « Séries TV » des résultats de recherche TV. */
class SeriesShelfItem(
    private val series: List<SeriesItem>,
    private val prefs: SharedPreferences,
    private val onOpen: (Media) -> Unit,
    private val recents: MutableState<List<String>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Box(Modifier.padding(start = TvM.safeX)) {
            // The lambda captures the constructor's prefs, onOpen and recents, so every click
            // reuses them unchanged with the clicked series.
            TvPosterShelf("Séries TV", series, onOpen = { tvSearchOpen(prefs, onOpen, recents, it) }, topPadding = 24.dp)
        }
    }
}
