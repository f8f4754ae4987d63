package fr.fenlaria.playmore.core

import android.app.Activity
import android.content.Context
import android.os.Build
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Play Billing : offres, achat et restauration. L'acheteur est identifié par
 * `token(email)` (SHA-256 → 16 octets hex), transmis comme obfuscatedAccountId.
 * suspendCancellableCoroutine permet de lire les appels comme du code suivi
 * plutôt que comme du callback.
 */
class Billing(
    private val context: Context,
    private val owned: (PremiumGrant?) -> Unit   // mis à jour quand Play confirme un état
) : PurchasesUpdatedListener {

    companion object {
        const val MONTHLY = "fr.2points.playmore.premium.monthly"
        const val YEARLY = "fr.2points.playmore.premium.yearly"
        const val LIFETIME = "fr.2points.playmore.premium.lifetime"
        val ids = listOf(MONTHLY, YEARLY, LIFETIME)

        /** Faux sur un appareil Amazon (fabricant « Amazon » ou Fire TV) et
         *  sur un appareil sans Google Play Store (com.android.vending). */
        fun playStoreAvailable(context: Context): Boolean {
            val pm = context.packageManager
            if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
                return false
            }
            if (pm.hasSystemFeature("amazon.hardware.fire_tv")) {
                return false
            }
            return try { pm.getPackageInfo("com.android.vending", 0); true }
            catch (_: Exception) { false }
        }

        fun token(email: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("pm.premium.${email.lowercase()}".toByteArray())
            return digest.take(16).joinToString("") { "%02x".format(it) }
        }
    }

    /** true si Play existe — l'écran se modère sur ça. */
    val storeAvailable = playStoreAvailable(context)

    private val client: BillingClient by lazy {
        BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(
                // achats en attente autorisés pour les produits en un seul paiement
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
    }

    private var waiting: ((String?) -> Unit)? = null

    private suspend fun ready(): Boolean {
        // Appareil sans Play : pas de connexion à tenter.
        if (!storeAvailable) return false
        return try {
            if (client.isReady) true
            else suspendCancellableCoroutine { c ->
                // startConnection peut lever une exception
                try {
                    client.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(r: BillingResult) {
                            if (c.isActive) c.resume(r.responseCode == BillingClient.BillingResponseCode.OK)
                        }
                        override fun onBillingServiceDisconnected() { if (c.isActive) c.resume(false) }
                    })
                } catch (_: Exception) { if (c.isActive) c.resume(false) }
            }
        } catch (_: Exception) { false }
    }

    class Offer(
        val id: String,
        val price: String,         // prix affiché, déjà formaté par Play
        val trialDays: Int?,       // jours d'essai gratuit ; null sans essai ou pour la vie entière
        val details: ProductDetails,
        val offerToken: String?,   // null pour un produit en un seul paiement
    )

    /** Offres de Play, triées dans l'ordre de ids. */
    suspend fun offers(): List<Offer> {
        if (!storeAvailable)
            throw PlaymoreError("Google Play n'est pas disponible sur cet appareil. " +
                "Premium s'achète sur iPhone, iPad, Mac ou Android avec votre compte Playmore.")
        if (!ready()) throw PlaymoreError("Google Play est injoignable. Vérifiez votre connexion.")

        suspend fun query(type: String, list: List<String>): List<ProductDetails> =
            client.queryProductDetails(
                QueryProductDetailsParams.newBuilder().setProductList(
                    list.map {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it).setProductType(type).build()
                    }
                ).build()
            ).productDetailsList ?: emptyList()

        val subs = query(BillingClient.ProductType.SUBS, listOf(MONTHLY, YEARLY))
        val onetime = query(BillingClient.ProductType.INAPP, listOf(LIFETIME))

        val result = (subs + onetime).mapNotNull { d ->
            if (d.productType == BillingClient.ProductType.INAPP) {
                // produit en un seul paiement : pas de période,
                // on lit le prix directement.
                d.oneTimePurchaseOfferDetails?.let { o ->
                    Offer(d.productId, o.formattedPrice, null, d, null)
                }
            } else d.subscriptionOfferDetails?.maxByOrNull {
                // offre retenue = celle qui a le plus de phases (essai gratuit compris) ;
                // le prix affiché est celui de la dernière phase.
                it.pricingPhases.pricingPhaseList.size
            }?.let { o ->
                val free = o.pricingPhases.pricingPhaseList.firstOrNull { it.priceAmountMicros == 0L }
                Offer(
                    id = d.productId,
                    price = o.pricingPhases.pricingPhaseList.last().formattedPrice,
                    trialDays = free?.billingPeriod?.let { days(it) },
                    details = d,
                    offerToken = o.offerToken,
                )
            }
        }
        if (result.isEmpty())
            throw PlaymoreError("Google Play n'a renvoyé aucune offre.")
        // Mensuel, annuel, vie entière : l'ordre de ids.
        return result.sortedBy { ids.indexOf(it.id) }
    }

    // "P1W" → 7 (première phase free des abonnements, en jours)
    private fun days(p: String): Int? {
        val m = Regex("P(\\d+)([DWMY])").find(p) ?: return null
        var n = m.groupValues[1].toInt()
        n *= when (m.groupValues[2]) { "W" -> 7; "M" -> 30; "Y" -> 365; else -> 1 }
        return n
    }

    fun buy(activity: Activity, email: String, offer: Offer, done: (String?) -> Unit) {
        // Appareil sans Play : aucun flow ne peut démarrer, on répond tout de suite.
        if (!storeAvailable) {
            done("Google Play n'est pas disponible sur cet appareil.")
            return
        }
        account = token(email)
        waiting = done
        val params = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(offer.details)
        // seuls les abonnements ont une offre; l'achat en un seul paiement pas
        offer.offerToken?.let { params.setOfferToken(it) }
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(params.build()))
            .setObfuscatedAccountId(token(email))   // identifie l'acheteur sans son e-mail en clair
            .build()
        val r = client.launchBillingFlow(activity, flow)
        if (r.responseCode != BillingClient.BillingResponseCode.OK) {
            waiting = null
            done(r.debugMessage.ifBlank { "Achat impossible." })
        }
    }

    /** Callback de Play à la fin d'un achat. */
    override fun onPurchasesUpdated(r: BillingResult, purchases: List<Purchase>?) {
        val done = waiting; waiting = null
        when (r.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach(::acknowledge)
                done?.invoke(null)
                refreshFromList(purchases ?: emptyList())
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> done?.invoke("")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                done?.invoke("Cet achat appartient déjà à ce compte Google : « Restaurer mes achats » le retrouve.")
            else -> done?.invoke(r.debugMessage.ifBlank { "Achat impossible." })
        }
    }

    private fun acknowledge(p: Purchase) {
        if (p.purchaseState == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged) {
            client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
            ) { }
        }
    }

    private var account: String? = null   // jeton de l'acheteur (comparé à l'obfuscatedAccountId)

    /** L'appelant connaît le compte ; le jeton de Play se recalcule au passage. */
    suspend fun refresh(email: String?): PremiumGrant? {
        account = email?.let(::token)
        // sans compte, pas de droit : on ne peut rien attester sur qui n'est pas connecté
        if (account == null) { owned(null); return null }
        if (!ready()) {
            // Play absent ou injoignable : aucun droit attesté.
            owned(null); return null
        }
        val subs = client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ).purchasesList
        val onetime = client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ).purchasesList
        val all = subs + onetime
        // acknowledge ici aussi : un achat passé de l'attente au paiement ne
        // repasse pas par onPurchasesUpdated, c'est ce refresh qui le trouve.
        all.forEach(::acknowledge)
        return refreshFromList(all)
    }

    /** Même décision, sans aller chercher la liste. Ne comptent que les achats
     *  payés dont l'`obfuscatedAccountId` est absent ou égal au jeton du compte
     *  courant ; owned() reçoit le droit trouvé, ou null. */
    private fun refreshFromList(all: List<Purchase>): PremiumGrant? {
        val mine = all.filter { p ->
            p.purchaseState == Purchase.PurchaseState.PURCHASED
                && (p.accountIdentifiers?.obfuscatedAccountId.let { it == null || it == account })
        }
        // à vie : prioritaire sur tout abonnement
        if (mine.any { LIFETIME in it.products }) {
            val g = PremiumGrant(lifetime = true)
            owned(g)   // ne pas attendre
            return g
        }
        // abonnement mensuel ou annuel qui se renouvelle : droit pour 32 jours à partir de maintenant
        var g: PremiumGrant? = null
        for (p in mine) {
            if (p.isAutoRenewing && p.products.any { it == MONTHLY || it == YEARLY }) {
                g = PremiumGrant(lifetime = false, expires = System.currentTimeMillis() / 1000.0 + 32 * 24 * 3600)
                break
            }
        }
        owned(g)
        return g
    }
}
