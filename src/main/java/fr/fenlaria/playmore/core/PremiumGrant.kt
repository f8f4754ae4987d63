/*
 * Holds a premium grant and converts it to and from JSON. valid compares expires against the
 * current clock in unix seconds, so the same grant can stop being valid as time passes.
 */
package fr.fenlaria.playmore.core

import org.json.JSONObject

/** The shape of a premium grant: a lifetime flag or an expiry. */
data class PremiumGrant(val lifetime: Boolean, val expires: Double? = null, val trial: Boolean? = null) {
    /** Still effective now: lifetime, or an expiry (unix seconds) in the future. */
    val valid: Boolean
        get() = lifetime || (expires ?: 0.0) > System.currentTimeMillis() / 1000.0

    /**
     * Optional fields are written only when set, so of() on the result gives back null for them.
     */
    fun json(): JSONObject = JSONObject()
        .put("lifetime", lifetime)
        .also { if (expires != null) it.put("expires", expires) }
        .also { if (trial != null) it.put("trial", trial) }

    companion object {
        /**
         * A null object gives null, and a missing lifetime reads as false. The has() checks keep
         * an absent expires or trial as null, rather than NaN or false.
         */
        fun of(o: JSONObject?): PremiumGrant? = o?.let {
            PremiumGrant(
                lifetime = it.optBoolean("lifetime"),
                expires = if (it.has("expires")) it.optDouble("expires") else null,
                trial = if (it.has("trial")) it.optBoolean("trial") else null,
            )
        }
    }
}
