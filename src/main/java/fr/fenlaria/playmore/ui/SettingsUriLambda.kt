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
    private val message: androidx.compose.runtime.MutableState<String>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
) : (android.net.Uri?) -> Unit {

    /**
     * The stored scope, states, model and context are passed unchanged with each uri, so
     * onBackupPicked is the one that handles a null uri.
     */
    override operator fun invoke(uri: android.net.Uri?) = onBackupPicked(scope, pending, importPhrase, model, context, message, busy, uri)
}
