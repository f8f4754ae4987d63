/*
 * Draws the newest-releases row as a poster shelf titled for films or series.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Kind
import fr.fenlaria.playmore.core.Media

    internal class TvHomeShelfContent(
        val films: Boolean,
        val recent: List<Media>,
        val act: TvActions,
        val kind: Kind,
    ) {
        @Composable
        operator fun invoke(scope: LazyItemScope) = TvPosterShelf(
            if (films) "Nouveaux films" else "Nouvelles séries",
            recent,
            act.open,
            onMore = { act.category(kind, null) },
        )
    }
