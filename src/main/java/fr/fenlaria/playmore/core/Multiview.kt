/*
 * Holds the Compose state of a four-panel live grid: the channel in each slot, the slot with
 * focus, and whether the grid is shown. add picks a slot and calls set, which gives focus to the
 * first channel placed.
 */
package fr.fenlaria.playmore.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// MARK: Grille 2×2 des chaînes en direct.

class Multiview {
    var open by mutableStateOf(false)

    val slots = mutableStateListOf<LiveItem?>(null, null, null, null)
    var focus by mutableStateOf(0)

    val active get() = slots.count { it != null }

    // Chaîne déjà présente : on rouvre seulement. Sinon première place libre,
    // à défaut on remplace le panneau qui a le focus.
    fun add(ch: LiveItem) {
        if (slots.any { it?.id == ch.id }) { open = true; return }
        val free = slots.indexOfFirst { it == null }
        set(if (free >= 0) free else focus, ch)
        open = true
    }

    fun set(i: Int, ch: LiveItem) {
        slots[i] = ch
        // Focus follows the new panel only when it is the sole filled slot, so placing a second
        // channel leaves focus where it was.
        if (active == 1) focus = i
    }

    fun remove(i: Int) {
        slots[i] = null
        if (i == focus) slots.indexOfFirst { it != null }.takeIf { it >= 0 }
            ?.let { focus = it }
    }

    fun close() { open = false }

    // Quittée pour le PiP ou un autre écran que l'app : la grille se ferme sans rien rendre
    // (orientation, barres), ses chaînes restent en place.
    fun suspend() { open = false }

    companion object {
        const val COUNT = 4
    }
}
