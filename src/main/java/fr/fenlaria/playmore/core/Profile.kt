/*
 * Models a profile and its JSON form. of() reads one object strictly and throws when id or name is
 * missing. list() accepts a whole array and drops the entries that fail.
 */
package fr.fenlaria.playmore.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A profile, optionally a child one and optionally guarded by a PIN. */
data class Profile(
    val id: String,
    val name: String,
    val isChild: Boolean = false,
    val pin: String? = null,
) {
    /**
     * isChild and pin are written only when they differ from their defaults. of() reads their
     * absence back as false and null.
     */
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).also {
        if (isChild) it.put("isChild", true)
        if (pin != null) it.put("pin", pin)
    }

    companion object {
        const val MAIN = "main"
        const val MAX  = 4
        const val MAIN_NAME = "Principal"

        /**
         * optString gives an empty string for a missing pin, and takeIf turns it into null, so a
         * missing or empty pin both mean no pin.
         */
        @Throws(JSONException::class)
        fun of(o: JSONObject): Profile = Profile(
            id = o.getString("id"),
            name = o.getString("name"),
            isChild = o.optBoolean("isChild", false),
            pin = o.optString("pin").takeIf { it.isNotEmpty() },
        )

        /** Parses every entry of [a], skipping those that fail. */
        fun list(a: JSONArray?): List<Profile> {
            if (a == null) return emptyList()
            // runCatching drops entries that aren't objects or lack a field, keeping the others in
            // order. For example, three entries with one missing its name give two profiles.
            return (0 until a.length()).mapNotNull { i -> runCatching { of(a.getJSONObject(i)) }.getOrNull() }
        }
    }
}
