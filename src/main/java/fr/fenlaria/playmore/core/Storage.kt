/*
 * Keeps app state in one private SharedPreferences file named "playmore", using key patterns that
 * encode the active profile. The main profile uses bare keys such as "mylist" or "pos:<key>". Any
 * other profile id is folded in as "mylist#<id>" or "pos#<id>:<key>", so changing profile switches
 * which lists, positions, last episodes and durations are read. Source, settings, grant and
 * account are stored as JSON strings and byte values as Base64. Every read falls back to null,
 * empty or zero when a value is missing or cannot be parsed, and forgetProfile, export and import_
 * depend on these same key shapes.
 */
package fr.fenlaria.playmore.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-profile persistence of watched positions, My List and Recents, plus the saved source,
 * profiles, settings and account.
 */
class Storage(context: Context) {
    /**
     * The active profile is read once at construction and written back on every assignment, so the
     * slot and pos keys always follow the latest value.
     */
    private val prefs = context.getSharedPreferences("playmore", Context.MODE_PRIVATE)
    /** "main" or the id of the active profile. */
    var profile: String = prefs.getString("profile", "main") ?: "main"
        set(value) { field = value; prefs.edit().putString("profile", value).apply() }

    /** Whether the profile picker is shown; true until set otherwise. */
    var asksProfile: Boolean
        get() = prefs.getBoolean("asksProfile", true)
        set(value) = prefs.edit().putBoolean("asksProfile", value).apply()

    // -- The saved source. --

    /** The source this device connects to, or null if none is saved or it cannot be read. */
    fun loadSource(): Source? {
        val raw = prefs.getString("source", null) ?: return null
        // A parse failure, a missing name, type or url, or an unknown type name makes the whole
        // result null; a missing user or pass becomes an empty string through optString.
        return runCatching {
            val o = JSONObject(raw)
            Source(o.getString("name"), SourceType.valueOf(o.getString("type")),
                o.getString("url"), o.optString("user"), o.optString("pass"))
        }.getOrNull()
    }

    fun saveSource(s: Source?) {
        // A null source deletes the stored entry rather than writing an empty one.
        if (s == null) { prefs.edit().remove("source").apply(); return }
        val o = JSONObject()
            .put("name", s.name)
            .put("type", s.type.name)
            .put("url", s.url)
            .put("user", s.username)
            .put("pass", s.password)
        prefs.edit().putString("source", o.toString()).apply()
    }

    /**
     * Lists keep the profile as a suffix ("recents#kid"), which is the shape forgetProfile matches
     * with endsWith.
     */
    private fun slot(name: String) = if (profile == "main") name else "$name#$profile"
    /**
     * Positions put the profile before the colon ("pos#kid:ep1"), so export's bare "pos:" prefix
     * never picks up another profile's positions.
     */
    private fun pos(key: String) = if (profile == "main") "pos:$key" else "pos#$profile:$key"

    // -- Profiles, settings and premium grant. --

    fun profiles(): List<Profile> {
        val array = prefs.getString("profiles", null)?.let { runCatching { JSONArray(it) }.getOrNull() }
        return Profile.list(array)
    }

    fun saveProfiles(p: List<Profile>) {
        prefs.edit().putString("profiles", JSONArray(p.map { it.json() }).toString()).apply()
    }

    /** The main profile's display name, if set. */
    fun mainName(): String? = prefs.getString("mainName", null)
    /**
     * The inner apply is Kotlin's scope function on the editor, and the trailing apply() is the
     * editor's asynchronous write; passing null removes the key.
     */
    fun saveMainName(n: String?) = prefs.edit().apply {
        if (n == null) remove("mainName") else putString("mainName", n)
    }.apply()

    /** The picture stored for profile [id] as raw bytes, or null. */
    fun avatar(id: String): ByteArray? =
        prefs.getString("avatar:$id", null)?.let { runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull() }

    fun saveAvatar(id: String, b: ByteArray?) = prefs.edit().apply {
        // NO_WRAP keeps the encoded picture on one line, and avatar decodes it with DEFAULT, which
        // accepts that form.
        if (b == null) remove("avatar:$id") else putString("avatar:$id", Base64.encodeToString(b, Base64.NO_WRAP))
    }.apply()

    /** Global settings object; empty if none is saved or it cannot be read. */
    fun settings(): JSONObject =
        prefs.getString("settings", null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    fun saveSettings(o: JSONObject) { prefs.edit().putString("settings", o.toString()).apply() }

    /** The premium grant if present. */
    fun grant(): PremiumGrant? =
        prefs.getString("premium", null)?.let {
            runCatching { PremiumGrant.of(JSONObject(it)) }.getOrNull()
        }

    fun saveGrant(g: PremiumGrant?) = prefs.edit().apply {
        if (g == null) remove("premium") else putString("premium", g.json().toString())
    }.apply()

    // -- Server profile ids cached per (server url, username). --

    fun sourceId(s: Source): String? = prefs.getString("sid:${s.url}|${s.username}", null)
    /**
     * The cache key joins url and username with "|", so one server keeps a separate id for each
     * user.
     */
    fun saveSourceId(s: Source, id: String) = prefs.edit().putString("sid:${s.url}|${s.username}", id).apply()

    /** Drops all stored data of profile [id]. */
    fun forgetProfile(id: String) {
        val e = prefs.edit()
        // Keys are collected from a snapshot of all entries and removed through one editor, so the
        // profile disappears in a single write; main-profile keys never match because they carry
        // no "#id".
        prefs.all.keys.filter {
            it.endsWith("#$id") || it.startsWith("pos#$id:") || it.startsWith("last#$id:") ||
                it.startsWith("dur#$id:") || it == "avatar:$id"
        }.forEach(e::remove)
        e.apply()
    }

    // -- My List / Recents (JSON arrays) --

    private fun list(name: String): List<String> =
        prefs.getString(name, null)?.let { raw ->
            runCatching { JSONArray(raw).let { a -> List(a.length()) { a.getString(it) } } }.getOrNull()
        } ?: emptyList()

    private fun saveList(name: String, items: List<String>) {
        prefs.edit().putString(name, JSONArray(items).toString()).apply()
    }

    fun myList(): List<String> = list(slot("mylist"))
    fun saveMyList(items: List<String>) = saveList(slot("mylist"), items)
    fun recents(): List<String> = list(slot("recents"))
    fun saveRecents(items: List<String>) = saveList(slot("recents"), items)

    // -- Watched position per content id (resume). --

    fun position(key: String): Long = prefs.getLong(pos(key), 0L)
    /**
     * Zero means never played, and position and fraction read the value back under whichever
     * profile is current.
     */
    fun savePosition(key: String, ms: Long) = prefs.edit().putLong(pos(key), ms).apply()

    /** The last episode played in a series. */
    fun lastEpisode(seriesKey: String): String? =
        prefs.getString(if (profile == "main") "last:$seriesKey" else "last#$profile:$seriesKey", null)
    fun saveLastEpisode(seriesKey: String, episodeId: String) =
        prefs.edit().putString(if (profile == "main") "last:$seriesKey" else "last#$profile:$seriesKey", episodeId).apply()

    /** Total runtime stored per key, used by [fraction]. */
    fun duration(key: String): Long =
        prefs.getLong(if (profile == "main") "dur:$key" else "dur#$profile:$key", 0L)
    fun saveDuration(key: String, ms: Long) =
        prefs.edit().putLong(if (profile == "main") "dur:$key" else "dur#$profile:$key", ms).apply()

    /**
     * Watched fraction of `key`, or null before it is worth resuming (under 5s or no duration
     * stored yet).
     */
    fun fraction(key: String): Float? {
        val pos = position(key)
        val dur = duration(key)
        // With pos 6000 and dur 120000 the result is 0.05. With pos exactly 5000 it is null
        // because the test is strict. A position past the stored duration is clamped to 1.
        return if (pos > 5_000L && dur > 0L) (pos / dur.toFloat()).coerceIn(0f, 1f) else null
    }

    // -- Backup: only the main profile's lists and `pos:` keys are exported. --

    fun export(): JSONObject {
        val positions = JSONObject()
        // Only keys with the bare "pos:" prefix and Long values are copied, with the prefix
        // stripped.
        for ((k, v) in prefs.all) {
            if (k.startsWith("pos:") && v is Long) positions.put(k.removePrefix("pos:"), v)
        }
        // org.json drops a key whose value is null, so source and mainName are left out when
        // nothing is saved. list("mylist") and list("recents") read the bare keys, which export
        // the main profile's lists whatever profile is active.
        return JSONObject()
            .put("version", 1)
            .put("source", prefs.getString("source", null)?.let(::JSONObject))
            .put("profiles", JSONArray(profiles().map { it.json() }))
            .put("mainName", mainName())
            .put("settings", settings())
            .put("mylist", JSONArray(list("mylist")))
            .put("recents", JSONArray(list("recents")))
            .put("positions", positions)
    }

    /**
     * Writes into the main profile's keys only; source, profiles, mainName and settings change
     * only when the backup contains them.
     */
    fun import_(o: JSONObject) {
        val e = prefs.edit()
        o.optJSONObject("source")?.let { e.putString("source", it.toString()) }
        o.optJSONArray("profiles")?.let { e.putString("profiles", it.toString()) }
        if (o.has("mainName")) e.putString("mainName", o.optString("mainName"))
        o.optJSONObject("settings")?.let { e.putString("settings", it.toString()) }
        // My List and Recents are always overwritten, with an empty array when the backup lacks
        // them.
        e.putString("mylist", (o.optJSONArray("mylist") ?: JSONArray()).toString())
        e.putString("recents", (o.optJSONArray("recents") ?: JSONArray()).toString())
        // Positions are merged: backed-up keys overwrite local ones, while local positions missing
        // from the backup remain.
        o.optJSONObject("positions")?.let { p ->
            for (k in p.keys()) e.putLong("pos:$k", p.getLong(k))
        }
        // Nothing is written until this single apply, so all the restored keys land together.
        e.apply()
    }

    // -- Account: email, record id, key and salt. --

    fun account(): Credentials? = prefs.getString("account", null)?.let { raw ->
        runCatching {
            val o = JSONObject(raw)
            // Key and salt are decoded back to raw bytes; a missing field or bad Base64 makes
            // account() return null rather than partial credentials.
            Credentials(
                o.getString("email"), o.getString("record"),
                Base64.decode(o.getString("key"), Base64.DEFAULT),
                Base64.decode(o.getString("salt"), Base64.DEFAULT),
            )
        }.getOrNull()
    }

    fun saveAccount(c: Credentials?) {
        // A null value signs out by removing the stored account.
        if (c == null) { prefs.edit().remove("account").apply(); return }
        // Key and salt are Base64 with NO_WRAP so the JSON string holds them on one line each.
        val o = JSONObject().put("email", c.email).put("record", c.record)
            .put("key", Base64.encodeToString(c.key, Base64.NO_WRAP))
            .put("salt", Base64.encodeToString(c.salt, Base64.NO_WRAP))
        prefs.edit().putString("account", o.toString()).apply()
    }
}
