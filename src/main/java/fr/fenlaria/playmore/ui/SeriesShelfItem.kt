/*
 * Shows series as a poster shelf; every poster open goes through open along with the preferences,
 * the open callback and the shared recents state.
 */
package fr.fenlaria.playmore.ui

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.SeriesItem

internal class SeriesShelfItem(
    private val series: List<SeriesItem>,
    private val prefs: SharedPreferences,
    private val onOpen: (Media) -> Unit,
    private val recents: MutableState<List<String>>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Remembered on prefs and onOpen, so PosterShelf gets one callback instance across
        // recompositions.
        val onPosterOpen = remember(prefs, onOpen) { { media: Media -> open(prefs, onOpen, recents, media) } }
        PosterShelf(title = "Séries TV", items = series, onOpen = onPosterOpen)
    }
}
