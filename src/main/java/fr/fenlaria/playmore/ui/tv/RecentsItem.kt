/*
 * Shows the past media as a titled poster shelf, indented on the start side. A pick in the shelf
 * goes to a RecentMediaOpener built from this item's prefs, callback and recents state.
 */
package fr.fenlaria.playmore.ui.tv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.fenlaria.playmore.core.Media

/** Shelf of recently opened search results. */
internal class RecentsItem(
    private val past: List<Media>,
    private val prefs: SharedPreferences,
    private val onOpen: (Media) -> Unit,
    private val recents: MutableState<List<String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(Modifier.padding(start = TvM.safeX)) {
            // Keyed on prefs and onOpen, so the shelf keeps the same callback object across
            // recompositions. The opener holds the recents state holder itself, so changes to its
            // value need no rebuild.
            val openRecent = remember(prefs, onOpen) {
                RecentMediaOpener(prefs, onOpen, recents)
            }
            TvPosterShelf("Recherches récentes", past, openRecent)
        }
    }
}
