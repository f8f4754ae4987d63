/*
 * Refreshes the signed-in account as a suspend callback: busy stays true while refreshAccount
 * runs, and message gets a French notice only when it returns false.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AccountPremiumRefresh(
    private val model: AppModel,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        // Clearing the message first hides a notice from an earlier attempt while this one runs.
        message.value = null

        val refreshed = model.refreshAccount()
        busy.value = false

        if (!refreshed) {
            message.value = "Aucun Premium trouvé sur ce compte. Vérifiez qu'il a été acheté avec la même adresse e-mail Playmore, puis réessayez."
        }
    }
}
