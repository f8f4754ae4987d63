/*
 * Draws one shelf poster by index, opening that media on click.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Media

internal class TvPosterShelfItem(
    val shown: List<Media>,
    val ranked: Boolean,
    val onOpen: (Media) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) =
        TvPoster(
            shown[index],
            rank = (index + 1).takeIf { ranked },
            onClick = { onOpen(shown[index]) },
        )
}
