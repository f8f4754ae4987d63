/*
 * Shows two code fields, new code and confirmation, each writing straight into its own state with
 * no validation here; only the first field gets the focus requester.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/** Contenu de la feuille de création du code : nouveau code + confirmation. */
private class NewCodeSheetContent(
    private val focus: FocusRequester,
    private val code: MutableState<String>,
    private val again: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val c by code
        // Input is stored as typed, with no length limit applied here.
        CodeField("Nouveau code", c, focus = focus, onChange = { code.value = it })
        Divider(16.dp)
        val a by again
        CodeField("Confirmer le code", a, onChange = { again.value = it })
    }
}
