/*
 * Reads the stored account payload and rewrites only the keys it manages: profiles, mainName,
 * shared settings, premium and avatars. Other keys, such as sources, are kept as loaded. The
 * result is saved back, and any failure goes to accountFail.
 */
package fr.fenlaria.playmore.ui

import android.util.Base64
import fr.fenlaria.playmore.core.Credentials
import fr.fenlaria.playmore.core.Vault
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mirrors the local state onto the open account: the other profiles, the main
 * name, the shared settings, the trial grant and the avatars. Avatars larger
 * than 200 000 bytes are left out.
 */
internal suspend fun AppModel.runPushAccount(credentials: Credentials, mine: JSONObject) {
    try {
        val existing = Vault.load(credentials)
        val payload = existing ?: JSONObject()
        if (otherProfiles.isEmpty()) payload.remove("profiles")
        else payload.put("profiles", JSONArray(otherProfiles.map { it.json() }))
        if (mainName == null) payload.remove("mainName")
        else payload.put("mainName", mainName)
        // Shared settings: copied when set locally, removed otherwise.
        val settings = payload.optJSONObject("settings") ?: JSONObject()
        // A shared key absent from mine is deleted remotely, not kept.
        for (k in SharedSettings) if (mine.has(k)) settings.put(k, mine.get(k)) else settings.remove(k)
        payload.put("settings", settings)
        // With no local grant, any premium already stored stays as it was.
        accountGrant?.let { payload.put("premium", it.json()) }
        // Avatars, capped in size.
        val avatars = payload.optJSONObject("avatars") ?: JSONObject()
        for (u in profiles) {
            val img = storage.avatar(u.id)
            // A missing or oversized avatar leaves whatever the payload already held for that id.
            if (img != null && img.size <= 200_000) avatars.put(u.id, Base64.encodeToString(img, Base64.NO_WRAP))
        }
        if (avatars.length() > 0) payload.put("avatars", avatars)
        Vault.save(credentials, payload)
    } catch (e: Exception) {
        accountFail(e)
    }
}
