/*
 * Renders a Compose page that exports the app's data to a user-chosen file and imports it back,
 * both protected by a passphrase. For export, the typed phrase is passed to `model.backupExport`
 * when the system "create document" picker returns, and the resulting bytes are written to the
 * chosen file. Import takes two steps: the picked file is first read whole into `pendingBytes`,
 * which switches the form to a phrase field and a replace button that passes bytes and phrase to
 * `model.importBackup`. A shared `busy` flag disables the actions while a coroutine runs, and
 * every outcome is stored in `message`, shown as a footnote at the bottom.
 */
package fr.fenlaria.playmore.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

// ─ Page Sauvegarde : export et import chiffrés ─

@Composable
private fun BackupPage(model: AppModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // ── Export
    val exportPhrase = remember { mutableStateOf("") }
    val exportConfirm = remember { mutableStateOf("") }
    // ── Import
    val importPhrase = remember { mutableStateOf("") }
    val pendingBytes = remember { mutableStateOf<ByteArray?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val saver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The phrase is read when the picker returns, and the fields are cleared only after a
        // successful write, so a failed export keeps what was typed for a retry.
        val phrase = exportPhrase.value
        busy.value = true
        scope.launch {
            // Any exception, including the `!!` on a null output stream, becomes the displayed
            // text, with a generic fallback when the exception carries no message.
            message.value = runCatching {
                val bytes = model.backupExport(phrase)
                context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
                exportPhrase.value = ""
                exportConfirm.value = ""
                "Sauvegarde enregistrée."
            }.getOrElse { it.message ?: "Export impossible." }
            // This sits outside `runCatching`, so `busy` is reset after both success and failure.
            busy.value = false
        }
    }
    val opener = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // If the read fails, `pendingBytes` stays null, so the form keeps showing the picker
        // button instead of moving to the phrase step.
        pendingBytes.value = runCatching {
            context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }.getOrNull()
        if (pendingBytes.value == null) message.value = "Fichier illisible."
    }
    // ── Export
    Header("Exporter")
    FormGroup {
        SecureRow("Phrase secrète", exportPhrase.value) { exportPhrase.value = it }
        Divider()
        SecureRow("Confirmer la phrase", exportConfirm.value) { exportConfirm.value = it }
        Divider()
        ActionRow(
            "folder-open", "Exporter une sauvegarde",
            enabled = exportPhrase.value.isNotEmpty() && exportPhrase.value == exportConfirm.value && !busy.value
        ) {
            // The argument is the file name suggested to the create-document picker.
            saver.launch("playmore-backup")
        }
    }
    Note("Le fichier contient votre playlist (identifiants compris), Ma liste et votre progression, chiffrés par la phrase secrète (10 caractères minimum). Sans elle, il est illisible : notez-la, elle ne peut pas être retrouvée.")
    Spacer(Modifier.height(28.dp))
    // ── Import
    Header("Importer")
    FormGroup {
        // A non-null `pendingBytes` means a file has been read, and the form then asks for that
        // file's phrase instead of offering the picker.
        if (pendingBytes.value == null) {
            ActionRow("folder-open", "Importer une sauvegarde", enabled = !busy.value) {
                opener.launch(arrayOf("*/*"))
            }
        } else {
            SecureRow("Phrase de ce fichier", importPhrase.value) { importPhrase.value = it }
            Divider()
            ActionRow(
                "folder-open", "Remplacer par ce fichier",
                enabled = importPhrase.value.isNotEmpty() && !busy.value,
                tint = Color(0xFFFF453A)
            ) {
                // The `!!` holds because this row is only composed in the branch where
                // `pendingBytes` is non-null.
                val target = pendingBytes.value!!
                val phrase = importPhrase.value
                busy.value = true
                scope.launch {
                    message.value = runCatching {
                        model.importBackup(target, phrase)
                        // The bytes are dropped only after `importBackup` returns. On failure they
                        // are kept, so another phrase can be tried without picking the file again.
                        pendingBytes.value = null
                        importPhrase.value = ""
                        "Sauvegarde importée."
                    }.getOrElse { it.message ?: "Import impossible." }
                    busy.value = false
                }
            }
        }
    }
    Note("Remplace la playlist, Ma liste et la progression de cet appareil par celles du fichier.")
    // Every assignment to `message` is a non-null string, so once set, the last result stays on
    // screen until the next operation replaces it.
    message.value?.let {
        Spacer(Modifier.height(20.dp))
        FormGroup { Text(it, style = pm(PmText.footnote + 1), modifier = Modifier.padding(16.dp, 14.dp)) }
    }
}
