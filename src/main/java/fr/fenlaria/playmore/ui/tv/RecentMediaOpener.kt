/*
 * Bundles prefs, the open callback and the recents state into one (Media) -> Unit object. Each
 * call passes all three, plus the chosen media, to tvSearchOpen.
 */
package fr.fenlaria.playmore.ui.tv

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import fr.fenlaria.playmore.core.Media

internal class RecentMediaOpener(
    private val prefs: SharedPreferences,
    private val onOpen: (Media) -> Unit,
    private val recents: MutableState<List<String>>,
) : (Media) -> Unit {
    override fun invoke(media: Media) {
        tvSearchOpen(prefs, onOpen, recents, media)
    }
}
