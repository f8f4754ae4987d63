/*
 * Restores app data from a backup file's bytes and a passphrase, and reports the outcome through
 * the shared message state. Backup.open runs on the Default dispatcher before the model is
 * restored, and the pending bytes and typed phrase are cleared only on success.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.MutableState
import fr.fenlaria.playmore.core.Backup
import fr.fenlaria.playmore.core.PlaymoreError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(
  model: AppModel,
  bytes: ByteArray,
  passphrase: String,
  pending: MutableState<ByteArray?>,
  importPhrase: MutableState<String>,
  message: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
    // A PlaymoreError supplies its own message, and any other exception becomes a generic
    // unreadable-file message.
    message.value = try {
        val json = withContext(Dispatchers.Default) {
            Backup.open(bytes, passphrase)
        }
        model.restore(json)
        pending.value = null
        importPhrase.value = ""
        "Sauvegarde restaurée."
    } catch (error: PlaymoreError) {
        error.message
    } catch (error: Exception) {
        "Fichier illisible."
    }
    // Reached after success and after every caught failure.
    busy.value = false
}
