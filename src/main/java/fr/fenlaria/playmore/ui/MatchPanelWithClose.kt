/*
 * A callable composable that pairs a programme with its close action.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import fr.fenlaria.playmore.core.Programme

/** [MatchPanel] d'un programme avec son bouton de fermeture, identifié par le programme. */
internal class MatchPanelWithClose(private val programme: Programme, private val close: () -> Unit) {
    /**
     * key(programme) ties remembered state to the programme, so a different programme starts
     * fresh.
     */
    @Composable operator fun invoke() = key(programme) { MatchPanel(programme, close, true) }
}
