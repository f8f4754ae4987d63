/*
 * Keeps programme reminders in a Compose snapshot list that is loaded once from a JSON array in
 * SharedPreferences and rewritten after every change. Only toggle and remove change the list, and
 * both end in save, which first drops reminders whose start has passed. A reminder's id joins the
 * current source, the channel id and the programme start. The same id, prefixed with "reminder.",
 * names its notification, so one string is enough to clear both.
 */
package fr.fenlaria.playmore.core

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Rappels de programme, persistés en JSON dans les SharedPreferences.
 * Les rappels passés sont ignorés au chargement et purgés à chaque sauvegarde.
 * La notification est planifiée via `Notifier.post`, LEAD minutes avant le début.
 */
class Reminders(private val c: Context, private val sourceId: () -> String?) {
    private val prefs: SharedPreferences = c.getSharedPreferences("playmore", Context.MODE_PRIVATE)
    val items: SnapshotStateList<Reminder> = mutableStateListOf<Reminder>()

    /** Passe à true si les notifications ne sont pas autorisées. */
    var refused = false

    /** Callback appelé pour demander la permission de notifier. */
    var askPermission: (() -> Unit)? = null

    /**
     * Parsing runs inside runCatching, so a bad entry stops loading at that point and keeps the
     * reminders read before it. Times are in seconds: with now at 1000, a start of 1001 is kept
     * and a start of 1000 is dropped.
     */
    init {
        val now = System.currentTimeMillis() / 1000
        runCatching {
            val a = JSONArray(prefs.getString(KEY, "[]"))
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                val r = Reminder(o.getString("id"), o.getString("sourceId"), o.getString("channelId"), o.getString("channelName"), o.getString("title"), o.getLong("start"))
                if (r.start > now) items.add(r)
            }
        }
    }

    /**
     * Matching is by id only, so the same programme under another source counts as not set.
     */
    fun isSet(ch: LiveItem, p: Programme) = id(ch, p).let { id -> items.any { it.id == id } }
    private fun id(ch: LiveItem, p: Programme) = "${sourceId()}|${ch.id}|${p.start}"

    fun toggle(ch: LiveItem, p: Programme) {
        val rid = id(ch, p)
        // A reminder that is already set is removed, and the call returns before any permission or
        // notification step.
        if (items.any { it.id == rid }) { remove(rid); return }
        if (!Notifier.allowed(c)) { refused = true; askPermission?.invoke() }
        val clean = Titles.clean(ch.name)
        // The trigger time is LEAD minutes before the start, in seconds: a start of 3600 gives
        // 3600 - 120 = 3480.
        Notifier.post(c, "reminder.$rid", p.title, "Sur $clean dans $LEAD minutes.", p.start - LEAD * 60, ch.id)
        items.add(Reminder(rid, sourceId() ?: "", ch.id, clean, p.title, p.start))
        // Keeps items in order of start time.
        if (items.size > 1) items.sortBy { it.start }
        save()
    }

    fun remove(id: String) {
        Notifier.clear(c, "reminder.$id")
        items.removeAll { it.id == id }
        save()
    }

    private fun save() {
        val now = System.currentTimeMillis() / 1000
        // A start equal to now is kept here, while the load filter drops it.
        items.removeAll { it.start < now }
        prefs.edit().putString(KEY, JSONArray().apply {
            items.forEach { put(JSONObject()
                .put("id", it.id).put("sourceId", it.sourceId).put("channelId", it.channelId)
                .put("channelName", it.channelName).put("title", it.title).put("start", it.start)) }
        }.toString()).apply()
    }

    companion object { private const val KEY = "pm.reminders"; const val LEAD = 2 }
}
