/*
 * Seals the model's storage with the passphrase and writes the result to the chosen uri, both on
 * the IO dispatcher. Both passphrase fields are cleared only when writing succeeds.
 */
package fr.fenlaria.playmore.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import fr.fenlaria.playmore.core.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBackup(
  model: AppModel,
  passphrase: String,
  ctx: Context,
  uri: Uri,
  phrase: MutableState<String>,
  confirm: MutableState<String>,
  message: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
    // Any exception, including a null stream failing the !! check, gives the same write-failure
    // message, and use closes the stream in both cases.
    message.value = try {
        withContext(Dispatchers.IO) {
            val bytes = Backup.seal(model.storage, passphrase)
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        }
        phrase.value = ""
        confirm.value = ""
        "Sauvegarde enregistrée."
    } catch (error: Exception) {
        "Impossible d'écrire ce fichier."
    }
    // Cleared after success and failure alike.
    busy.value = false
}
