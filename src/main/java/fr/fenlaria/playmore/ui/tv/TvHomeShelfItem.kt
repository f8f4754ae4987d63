/*
 * Draws the home shelf at an index, routing poster clicks and its more action through act.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media

internal class TvHomeShelfItem(
    val items: List<Any?>,
    val act: TvActions,
    val kind: Kind,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be an id, title and media Triple; anything else makes the cast throw.
        val (id, title, list) = items[index] as Triple<String, String, List<Media>>

        return TvPosterShelf(
            title,
            list,
            act.open,
            onMore = { act.category(kind, id) },
        )
    }
}
