/*
 * Re-checks Premium purchases for the current account's email, holding busy true around the
 * billing refresh and posting a French error when nothing comes back.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PaywallRefreshLambda4(
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val model: AppModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        error.value = null
        busy.value = true

        // A failed refresh counts as no purchase found.
        val refreshed = runCatching { model.billing.refresh(model.account?.email) }.getOrNull()

        // Reached even when refresh throws, because runCatching turns the exception into null, so
        // busy is always reset.
        busy.value = false

        if (refreshed == null) {
            error.value = "Aucun achat Premium trouvé pour ce compte Playmore."
        }
    }
}
