/*
 * Draws the more tile of a shelf, handing it the action to run.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TvShelfMoreItem(val more: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = TvMoreTile(more)
}
