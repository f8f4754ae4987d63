/*
 * Restores app data from a backup file's bytes and a passphrase, and reports the outcome through
 * the shared message state. Backup.open runs on the Default dispatcher before the model is
 * restored, and the pending bytes and typed phrase are cleared only on success.
 */
package fr.fenlaria.playmore.ui

internal suspend fun restoreBackup(
  model: fr.fenlaria.playmore.ui.AppModel,
  bytes: kotlin.ByteArray,
  passphrase: kotlin.String,
  pending: androidx.compose.runtime.MutableState<kotlin.ByteArray?>,
  importPhrase: androidx.compose.runtime.MutableState<kotlin.String>,
  message: androidx.compose.runtime.MutableState<kotlin.String?>,
  busy: androidx.compose.runtime.MutableState<kotlin.Boolean>,
) {
    // A PlaymoreError supplies its own message, and any other exception becomes a generic
    // unreadable-file message.
    message.value = try {
        val json = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            fr.fenlaria.playmore.core.Backup.open(bytes, passphrase)
        }
        model.restore(json)
        pending.value = null
        importPhrase.value = ""
        "Sauvegarde restaurée."
    } catch (error: fr.fenlaria.playmore.core.PlaymoreError) {
        error.message
    } catch (error: Exception) {
        "Fichier illisible."
    }
    // Reached after success and after every caught failure.
    busy.value = false
}
