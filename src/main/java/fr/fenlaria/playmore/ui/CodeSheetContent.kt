/*
 * Renders the code entry field and checks the code once four characters are typed: a match
 * dismisses the sheet, a mismatch flags the error and clears the field.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.FocusRequester

/** Contenu de la feuille de saisie du code. */
private class CodeSheetContent(
    private val focus: FocusRequester,
    private val check: (String) -> Boolean,
    private val onDismiss: () -> Unit,
    private val code: MutableState<String>,
    private val wrong: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val c by code
        // Every keystroke resets wrong, so the error mark lasts only until the next edit.
        CodeField("Code à 4 chiffres", c, focus = focus, onChange = { v ->
            code.value = v; wrong.value = false
            if (v.length == 4) {
                if (check(v)) onDismiss() else { wrong.value = true; code.value = "" }
            }
        })
    }
}
