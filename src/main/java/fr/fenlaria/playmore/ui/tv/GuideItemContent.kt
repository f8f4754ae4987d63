/*
 * Renders one guide list entry as a GuideCard for a single channel, as a composable LazyItemScope
 * lambda.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import fr.fenlaria.playmore.core.LiveItem

// Contenu d'un item du guide : la carte de la chaîne, le focus initial allant
// à la première.
internal class GuideItemContent(
    private val ch: LiveItem,
    private val favorites: List<String>,
    private val onToggleFavorite: (LiveItem) -> Unit,
    private val onPlay: (LiveItem) -> Unit,
    private val index: Int,
    private val first: FocusRequester,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Passes first only at index zero and null elsewhere, so just the first card can take the
        // requested focus.
        GuideCard(ch, null, true, favorites, onToggleFavorite, onPlay, if (index == 0) first else null)
    }
}
