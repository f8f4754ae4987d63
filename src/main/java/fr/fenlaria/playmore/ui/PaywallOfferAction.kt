/*
 * Wraps a paywall offer choice as a no-argument callback that forwards the captured model,
 * context, offer and two Compose states to selectOffer on each call.
 */
package fr.fenlaria.playmore.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import fr.fenlaria.playmore.core.Billing

internal class PaywallOfferAction(
    private val model: AppModel,
    private val context: Context,
    private val offer: Billing.Offer,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
) : Function0<Unit> {
    /**
     * The states are read into locals and passed unchanged; nothing here checks or updates them.
     */
    override fun invoke() {
        val firstState = this.firstState
        val secondState = this.secondState
        selectOffer(
            model = this.model,
            context = this.context,
            offer = this.offer,
            firstState = firstState,
            secondState = secondState,
        )
    }
}
