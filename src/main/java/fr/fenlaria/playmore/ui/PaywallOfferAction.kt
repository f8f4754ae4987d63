/*
 * Wraps a paywall offer choice as a no-argument callback that forwards the captured model,
 * context, offer and two Compose states (the paywall's error and busy flags) to selectOffer on
 * each call.
 */
package fr.fenlaria.playmore.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.MutableState
import fr.fenlaria.playmore.core.Billing

internal class PaywallOfferAction(
    private val model: AppModel,
    private val context: Context,
    private val offer: Billing.Offer,
    private val firstState: MutableState<String?>,
    private val secondState: MutableState<Boolean>,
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

/**
 * Achète l'offre avec Google Play au nom du compte Playmore : sans compte, aucun droit ne peut être
 * attesté, l'achat n'est donc pas lancé. firstState reçoit l'erreur de Play (rien quand l'achat est
 * annulé) et secondState reste vrai jusqu'à sa réponse.
 */
internal fun selectOffer(
    model: AppModel,
    context: Context,
    offer: Billing.Offer,
    firstState: MutableState<String?>,
    secondState: MutableState<Boolean>,
) {
    val email = model.account?.email
    if (email == null) {
        firstState.value = "Connectez-vous d'abord à votre compte Playmore : Premium lui est rattaché."
        return
    }
    var activity: Context = context
    while (activity !is Activity && activity is ContextWrapper) activity = activity.baseContext
    if (activity !is Activity) return
    firstState.value = null
    secondState.value = true
    model.billing.buy(activity, email, offer) { answer ->
        secondState.value = false
        firstState.value = answer?.ifEmpty { null }
    }
}
