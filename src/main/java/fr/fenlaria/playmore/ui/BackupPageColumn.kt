/*
 * Lays out the export part of a backup page: two passphrase fields and an export action that opens
 * a save-file dialog with a suggested file name. Both fields write straight into shared states, so
 * the export row's enabled flag is worked out again from them each time it recomposes.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class BackupPageColumn(
    private val saver: androidx.activity.compose.ManagedActivityResultLauncher<kotlin.String, android.net.Uri?>,
    private val phrase: androidx.compose.runtime.MutableState<kotlin.String>,
    private val confirm: androidx.compose.runtime.MutableState<kotlin.String>,
    private val busy: androidx.compose.runtime.MutableState<kotlin.Boolean>,
) {

    @Composable
    fun ColumnScope.Content() {
        SecureRow(
          placeholder = "Phrase secrète",
          value = phrase.value,
          onChange = { phrase.value = it },
        )
        Divider()
        SecureRow(
          placeholder = "Confirmer la phrase",
          value = confirm.value,
          onChange = { confirm.value = it },
        )
        Divider()
        // Export is allowed only while nothing is busy, the phrase has at least 10 characters and
        // both fields match exactly; a 9-character phrase keeps it disabled.
        ActionRow(
          icon = "download",
          title = "Exporter une sauvegarde",
          enabled = !busy.value && phrase.value.length >= 10 && phrase.value == confirm.value,
        ) { saver.launch("Playmore-sauvegarde.pmbk") }
    }
}
