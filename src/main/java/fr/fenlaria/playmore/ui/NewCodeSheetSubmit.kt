/*
 * Draws the save action as clickable text whose enabled state and color both follow ok. A tap
 * passes the current code to done and then calls onDismiss.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Bouton « Enregistrer » de la feuille de création du code. */
private class NewCodeSheetSubmit(
    private val ok: Boolean,
    private val done: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val code: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // code.value is read when the tap happens, not during composition, so the latest input is
        // the one saved.
        Text("Enregistrer", modifier = Modifier.fillMaxWidth()
            .clickable(enabled = ok) { done(code.value); onDismiss() }
            .padding(horizontal = 16.dp, vertical = 15.dp),
            style = pm(PmText.body + 1, color = if (ok) Blue else Blue.copy(.35f)))
    }
}
