/*
 * Makes a tap choose the profile at a fixed card index.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import fr.fenlaria.playmore.core.Profile

/**
 * Un tap choisit le profil de la carte [index], si l'index est dans la liste.
 */
suspend fun PointerInputScope.detectCardTap(index: Int, cards: List<Profile>, pick: (Profile) -> Unit) {
    // If the index is out of range, including when the list is empty, the tap does nothing.
    detectTapGestures(onTap = { if (index in cards.indices) pick(cards[index]) })
}
