/*
 * Shows the saved media as a poster shelf under the my-list title, and each poster opens through
 * actions.open.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Media

internal class TvHomeMineItem(
    private val mine: List<Media>,
    private val actions: TvActions
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TvPosterShelf(title = "Ma liste", items = mine, onOpen = actions.open)
    }
}
