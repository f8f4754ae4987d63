/*
 * Adds the source to the stored payload, or to an empty one, then saves it back. Failures go to
 * accountFail.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.Credentials
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.Vault
import org.json.JSONObject

internal suspend fun AppModel.runPushSource(credentials: Credentials, s: Source) {
    try {
        val existing = Vault.load(credentials)
        Vault.save(credentials, Vault.withSource(existing ?: JSONObject(), s))
    } catch (e: Exception) {
        accountFail(e)
    }
}
