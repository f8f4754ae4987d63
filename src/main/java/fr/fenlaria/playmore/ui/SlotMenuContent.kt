/*
 * Builds the three entries of a slot's dropdown menu (full view, change channel, remove) as a
 * composable body called with a ColumnScope. Every handler first closes the menu by setting the
 * shared menu state to false, then acts. It either passes item to onFull, calls onPick, or
 * removes the slot at index from multiview.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Multiview

/** Contenu du menu d'une case : passer en plein écran / plein format,
 *  changer de chaîne, retirer. */
internal class SlotMenuContent(
    private val item: LiveItem?,
    private val onFull: (LiveItem) -> Unit,
    private val onPick: () -> Unit,
    private val multiview: Multiview,
    private val index: Int,
    private val menu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each entry is a text with its icon on the trailing side; each click handler first
        // closes the menu, then acts.
        DropdownMenuItem(
            text = { Text("Plein écran", style = pm(PmText.body)) },
            onClick = { onFullItemPicked(item, onFull, menu) },
            trailingIcon = { Lucide("expand", size = 16.dp) },
        )
        DropdownMenuItem(
            text = { Text("Remplacer", style = pm(PmText.body)) },
            onClick = { onPickDismiss(onPick, menu) },
            trailingIcon = { Lucide("list-video", size = 16.dp) },
        )
        DropdownMenuItem(
            text = { Text("Retirer", style = pm(PmText.body)) },
            onClick = { onRemoveDismiss(multiview, index, menu) },
            trailingIcon = { Lucide("x", size = 16.dp) },
        )
    }

    /**
     * Closes the menu even when item is null; onFull runs only with a non-null item, so on an
     * empty slot this entry just dismisses the menu.
     */
    private fun onFullItemPicked(
        item: LiveItem?,
        onFull: (LiveItem) -> Unit,
        menu: MutableState<Boolean>,
    ) {
        menu.value = false
        item?.let(onFull::invoke)
    }

    /**
     * The menu state is set to false before onPick runs, so it is already cleared even if onPick
     * throws.
     */
    private fun onPickDismiss(onPick: () -> Unit, menu: MutableState<Boolean>) {
        menu.value = false
        onPick()
    }

    /**
     * Uses the index held by this instance, not a position looked up at click time, and clears the
     * menu before removing that slot.
     */
    private fun onRemoveDismiss(multiview: Multiview, index: Int, menu: MutableState<Boolean>) {
        menu.value = false
        multiview.remove(index)
    }
}
