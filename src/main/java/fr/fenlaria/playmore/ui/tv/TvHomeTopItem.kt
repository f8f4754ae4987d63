/*
 * Shows the top media as a ranked poster shelf. The films flag picks a title naming either films
 * or series, and each poster opens through actions.open.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Media

internal class TvHomeTopItem(
    private val films: Boolean,
    private val top: List<Media>,
    private val actions: TvActions
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        TvPosterShelf(
            title = if (films) "Top 10 : films" else "Top 10 : séries",
            items = top, ranked = true, onOpen = actions.open,
        )
    }
}
