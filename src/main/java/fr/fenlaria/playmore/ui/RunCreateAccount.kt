/*
 * Creates an account only when a sign-in with the same login returns nothing. The payload starts
 * with an empty sources array and gets the current source and any trial grant before one
 * Vault.save. The busy flag is cleared on every path, including the early return and errors passed
 * to accountFail.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.Vault
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account creation. If the login already signs in, the user is told to sign in
 * instead; otherwise a fresh account is saved with the current source and, when
 * one is started, the trial grant.
 */
internal suspend fun AppModel.runCreateAccount(email: String, pass: String) {
    try {
        val existing = Vault.signIn(email, pass)
        if (existing != null) {
            accountMessage = "Ce compte existe déjà : connectez-vous."
            accountBusy = false
            return
        }
        val credentials = Vault.fresh(email, pass)
        val payload = JSONObject().put("sources", JSONArray())
        source?.let { Vault.withSource(payload, it) }
        // The trial grant is written in the same payload as the sources.
        val granted = startTrial()
        granted?.let { payload.put("premium", it.json()) }
        // If this save throws, the credentials, the grant and the trial watch below are never
        // recorded locally.
        Vault.save(credentials, payload)
        account = credentials
        storage.saveAccount(credentials)
        granted?.let {
            accountGrant = it
            storage.saveGrant(it)
            watchTrial()
        }
        accountMessage = if (granted != null) "Compte créé. 7 jours de Premium offerts." else "Compte créé."
    } catch (e: Exception) {
        accountFail(e)
    }
    accountBusy = false
}
