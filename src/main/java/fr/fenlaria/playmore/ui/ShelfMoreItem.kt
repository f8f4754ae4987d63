/*
 * Wraps MoreTile as a lazy list item and passes more through unchanged.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The "more" tile of a shelf. */
@Composable
internal fun LazyItemScope.ShelfMoreItem(more: () -> Unit) {
    MoreTile(more)
}
