/*
 * Suspend callback that retries the billing refresh for the account's email, showing busy
 * meanwhile and a French error if no purchase is returned.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PaywallRefreshLambda6(
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val model: AppModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        error.value = null
        busy.value = true

        // A failed refresh counts as no purchase found.
        val refreshed = runCatching { model.billing.refresh(model.account?.email) }.getOrNull()

        // runCatching guarantees this line runs after a thrown exception too, so the busy
        // indicator never stays on.
        busy.value = false

        if (refreshed == null) {
            error.value = "Aucun achat Premium trouvé pour ce compte Playmore."
        }
    }
}
