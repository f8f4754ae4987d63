/*
 * Loads the account for the paired credentials through Vault, then opens it or sets a retry
 * message; exceptions go to accountFail.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.Credentials
import fr.fenlaria.playmore.core.Vault

/** Load the account for credentials obtained by pairing, then open it. */
internal suspend fun AppModel.signInPairedFlow(c: Credentials) {
    try {
        val fresh = Vault.load(c)
        if (fresh == null) {
            accountMessage = "Aucun compte trouvé. Réessayez."
        } else {
            openAccount(c, fresh)
        }
    } catch (e: Exception) {
        accountFail(e)
    }
    // Clears the busy flag after any outcome above.
    accountBusy = false
}
