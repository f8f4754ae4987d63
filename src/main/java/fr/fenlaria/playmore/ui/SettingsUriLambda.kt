/*
 * Wraps the backup-picking callback as a plain function of a nullable Uri.
 */
package fr.fenlaria.playmore.ui

class SettingsUriLambda(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val pending: androidx.compose.runtime.MutableState<ByteArray?>,
    private val importPhrase: androidx.compose.runtime.MutableState<String>,
    private val model: fr.fenlaria.playmore.ui.AppModel,
    private val context: android.content.Context,
    private val message: androidx.compose.runtime.MutableState<String?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
) : (android.net.Uri?) -> Unit {

    /**
     * The stored scope, states, model and context are passed unchanged with each uri, so
     * onBackupPicked is the one that handles a null uri.
     */
    override operator fun invoke(uri: android.net.Uri?) = onBackupPicked(scope, pending, importPhrase, model, context, message, busy, uri)
}

/**
 * The backup file picked for import is read whole into `pending`, which moves the form to the
 * phrase step. A null uri (picker cancelled) does nothing. If the read fails, `pending` stays null,
 * so the form keeps showing the picker button, and the message says the file is unreadable.
 */
internal fun onBackupPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    pending: androidx.compose.runtime.MutableState<ByteArray?>,
    importPhrase: androidx.compose.runtime.MutableState<String>,
    model: fr.fenlaria.playmore.ui.AppModel,
    context: android.content.Context,
    message: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    uri: android.net.Uri?,
) {
    if (uri == null) return
    pending.value = runCatching {
        context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    }.getOrNull()
    if (pending.value == null) message.value = "Fichier illisible."
}
