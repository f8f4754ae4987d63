/*
 * Signs in through Vault, then either opens the returned account or sets a no-match message, and
 * routes any exception to accountFail.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.Vault

/** Sign in with an email and password, then open the matching account. */
internal suspend fun AppModel.signInAccountFlow(email: String, pass: String) {
    try {
        val pair = Vault.signIn(email, pass)
        if (pair == null) {
            accountMessage = "Aucun compte avec ces identifiants."
        } else {
            val (c, fresh) = pair
            openAccount(c, fresh)
        }
    } catch (e: Exception) {
        accountFail(e)
    }
    // Clears the busy flag after every outcome above.
    accountBusy = false
}
