/*
 * Records when each channel last failed, in epoch seconds, so callers can skip it for seven days.
 * The JSON in prefs is read lazily, once, on first use. Each change rewrites the whole map, and
 * the map is Compose state, so readers recompose when it changes.
 */
package fr.fenlaria.playmore.core

import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import org.json.JSONObject

/**
 * Chaînes indisponibles, mémorisées une semaine pour ne pas les réessayer.
 */
object DeadChannels {
    lateinit var prefs: SharedPreferences

    /**
     * Seven days in seconds: 604,800.
     */
    private const val LIFETIME = 7 * 24 * 3600L

    /** Chaîne → instant (en secondes) de la dernière panne constatée.
     * Persistée, et tenue dans un état observable. */
    private val failures = mutableStateMapOf<String, Long>()
    private var loaded = false

    private fun load() {
        // The flag is set before parsing, so a corrupt value is never reread. Entries older than a
        // week are dropped as they load.
        if (loaded) return; loaded = true
        val cutoff = System.currentTimeMillis() / 1000 - LIFETIME
        runCatching {
            val o = JSONObject(prefs.getString("playmore.deadChannels", "{}")!!)
            for (k in o.keys()) {
                val t = o.getLong(k)
                if (t > cutoff) failures[k] = t
            }
        }
    }

    /** Vrai si une panne a été notée il y a moins d'une semaine. */
    fun isDead(id: String): Boolean { load(); val t = failures[id] ?: return false
        // Expired entries stay in the map but report false here.
        return t > System.currentTimeMillis() / 1000 - LIFETIME }

    /** Note une panne, maintenant, pour chacune de ces chaînes. */
    fun markDead(ids: List<String>) { load(); val now = System.currentTimeMillis() / 1000
        for (id in ids) failures[id] = now; save() }

    /**
     * Writes to prefs only if an entry was actually removed.
     */
    fun markAlive(id: String) { load(); if (failures.remove(id) != null) save() }

    private fun save() {
        prefs.edit().putString("playmore.deadChannels", JSONObject(failures.toMap()).toString()).apply()
    }
}
