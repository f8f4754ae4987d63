/*
 * Lays out the export part of a backup page: two passphrase fields and an export action that opens
 * a save-file dialog with a suggested file name. Both fields write straight into shared states, so
 * the export row's enabled flag is worked out again from them each time it recomposes.
 */
package fr.fenlaria.playmore.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BackupPageColumn(
    private val saver: ManagedActivityResultLauncher<String, Uri?>,
    private val phrase: MutableState<String>,
    private val confirm: MutableState<String>,
    private val busy: MutableState<Boolean>,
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
