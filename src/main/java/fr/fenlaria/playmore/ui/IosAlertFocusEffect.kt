/*
 * Moves keyboard focus to the field attached to the given FocusRequester.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.ui.focus.FocusRequester

/** Donne le focus au champ de l'alerte à son ouverture. */
private class IosAlertFocusEffect(private val focus: FocusRequester) {
    fun request() { focus.requestFocus() }
}
