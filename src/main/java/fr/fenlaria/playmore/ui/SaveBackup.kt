/*
 * Seals the model's storage with the passphrase and writes the result to the chosen uri, both on
 * the IO dispatcher. Both passphrase fields are cleared only when writing succeeds.
 */
package fr.fenlaria.playmore.ui

internal suspend fun saveBackup(
  model: fr.fenlaria.playmore.ui.AppModel,
  passphrase: kotlin.String,
  ctx: android.content.Context,
  uri: android.net.Uri,
  phrase: androidx.compose.runtime.MutableState<kotlin.String>,
  confirm: androidx.compose.runtime.MutableState<kotlin.String>,
  message: androidx.compose.runtime.MutableState<kotlin.String?>,
  busy: androidx.compose.runtime.MutableState<kotlin.Boolean>,
) {
    // Any exception, including a null stream failing the !! check, gives the same write-failure
    // message, and use closes the stream in both cases.
    message.value = try {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val bytes = fr.fenlaria.playmore.core.Backup.seal(model.storage, passphrase)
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
