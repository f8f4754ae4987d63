/*
 * Wraps the backup-picking callback as a plain function of a nullable Uri.
 */
package fr.fenlaria.playmore.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class BackupPickedCallback(
    private val scope: CoroutineScope,
    private val pending: MutableState<ByteArray?>,
    private val importPhrase: MutableState<String>,
    private val model: AppModel,
    private val context: Context,
    private val message: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : (Uri?) -> Unit {

    /**
     * The stored scope, states, model and context are passed unchanged with each uri, so
     * onBackupPicked is the one that handles a null uri.
     */
    override operator fun invoke(uri: Uri?) = onBackupPicked(scope, pending, importPhrase, model, context, message, busy, uri)
}

/**
 * The backup file picked for import is read whole into `pending`, which moves the form to the
 * phrase step. A null uri (picker cancelled) does nothing. If the read fails, `pending` stays null,
 * so the form keeps showing the picker button, and the message says the file is unreadable.
 */
internal fun onBackupPicked(
    scope: CoroutineScope,
    pending: MutableState<ByteArray?>,
    importPhrase: MutableState<String>,
    model: AppModel,
    context: Context,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    uri: Uri?,
) {
    if (uri == null) return
    pending.value = runCatching {
        context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }.getOrNull()
    if (pending.value == null) message.value = "Fichier illisible."
}
