/*
 * Builds sports match lists from JSON served by one proxy endpoint and turns raw event rows into
 * SportMatch values. Every request goes through json(), which returns null on any failure, so the
 * public methods degrade to empty lists rather than throwing. today() merges the day and live
 * feeds behind a one-minute cache. past() caches each requested day and sport pair that had
 * matches for the provider's lifetime, and colors() and lineup() keep their own per-id caches. The companion
 * object holds the stateless parsing that converts event, timeline and score fields into the app's
 * phase, detail and team structures.
 */
package fr.fenlaria.playmore.core

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import fr.fenlaria.playmore.core.details as matchDetails
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sports board built on TheSportsDB data, fetched through a single proxy endpoint.
 * Covers soccer, rugby, basketball, American football, ice hockey and tennis.
 */
class TheSportsDBProvider : SportsProvider {

    /**
     * Holds the time of the last successful build, in milliseconds, paired with the sorted list.
     * today() reads it once into a local so the check and the return use the same snapshot.
     */
    @Volatile private var board: Pair<Long, List<SportMatch>>? = null

    private val endpoint = "https://sports-proxy.example/api/sports.php"

    // Shared client without its interceptors, with a short call timeout.
    private val client = Net.client.newBuilder()
        .apply { interceptors().clear() }
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Keyed "day/SportName", with an empty sport name meaning all sports. Entries are never
     * evicted.
     */
    internal val days = ConcurrentHashMap<String, List<SportMatch>>()
    /**
     * Only non-null lineups are stored, so an event with no lineup rows is queried again on every
     * call.
     */
    private val lineups = ConcurrentHashMap<String, SportMatch.Lineup>()
    /**
     * Empty colour lists are stored too, so a team whose colours all fail the filter is not
     * fetched again.
     */
    private val teamColors = ConcurrentHashMap<String, List<String>>()
    /**
     * Maps the app's sport slugs to the names sent as the "s" query parameter. The companion's
     * sports map goes the other way.
     */
    private val sportNames = mapOf(
        "soccer" to "Soccer", "rugby" to "Rugby", "basketball" to "Basketball",
        "football" to "American Football", "hockey" to "Ice Hockey", "tennis" to "Tennis",
    )

    override suspend fun today(): List<SportMatch> {
        val cached = board
        // Returns the cached board if it was built less than 60 seconds ago. Otherwise both feeds
        // are fetched again.
        if (cached != null && System.currentTimeMillis() - cached.first < 60_000) return cached.second
        val merged = coroutineScope {
            val day = async { todayDay() }
            val live = async { todayLive() }
            // Live entries are inserted after the day entries, so a match in both feeds keeps its
            // live version. If one feed fails, the board is built from the other alone.
            buildMap { day.await().forEach { put(it.id, it) }; live.await().forEach { put(it.id, it) } }
        }
        // Live matches first, then by start time.
        val view = merged.values.sortedWith(compareBy({ if (it.isLive) 0 else 1 }, { it.date }))
        // Two callers arriving together can both fetch. The later write wins.
        board = System.currentTimeMillis() to view
        return view
    }

    override suspend fun pastWeek(): List<SportMatch> = past(7, "")

    /**
     * Covers the days before today, from yesterday back. For days = 3 it asks for one, two and
     * three days ago. A days value of zero or less gives an empty range and an empty result.
     */
    override suspend fun past(days: Int, sport: String): List<SportMatch> = coroutineScope {
        val now = System.currentTimeMillis()
        // An unknown slug becomes the empty name, which shares the all-sports cache key "d/".
        val name = sportNames[sport] ?: ""
        val wanted = (1..days).map { day(now - it * 86_400_000L) }
        wanted.map { d -> async { pastEvents(d, name) } }.awaitAll().flatten()
    }

    override suspend fun details(m: SportMatch): SportMatch = coroutineScope {
        // Fresh score, statistics, moments, colours and line-up (TheSportsDBProviderDetails.kt).
        val full = matchDetails(m)
        // Covers are only fetched for finished matches.
        if (full.state != "post") return@coroutineScope full
        // Only string thumbnails are kept. A missing array gives an empty covers list.
        val media = async { rows("media", m.id, "tvevent").mapNotNull { it.opt("strThumb") as? String } }
        full.copy(covers = media.await())
    }

    override suspend fun search(home: String, away: String): List<SportMatch> = coroutineScope {
        // Both home/away orderings are queried.
        val one = async { searchHomeAway(home, away) }
        val two = async { searchAwayHome(away, home) }
        val merged = LinkedHashMap<String, SportMatch>()
        // A match found by both queries is stored once. It keeps the position of its first
        // insertion and the value from the second query.
        for (m in one.await() + two.await()) merged[m.id] = m
        merged.values.toList()
    }

    /// Real kit colors for a team, fetched once then cached forever.
    internal suspend fun colors(team: SportMatch.Team): List<String> {
        // A team without an id falls back to its own colours, and that result is not cached.
        val id = team.id ?: return team.colors
        teamColors[id]?.let { return it }
        val r = rows("team", id, "teams").firstOrNull()
        val out = listOf("strColour1", "strColour2", "strColour3")
            .mapNotNull { r?.opt(it) as? String }
            .filter { it.startsWith("#") && it.length == 7 }
        teamColors[id] = out
        return out
    }

    // Fetched on demand and cached per event.
    internal suspend fun lineup(id: String): SportMatch.Lineup? {
        lineups[id]?.let { return it }
        val r = rows("lineup", id, "lineup")
        if (r.isEmpty()) return null
        val hs = mutableListOf<SportMatch.Lineup.Player>(); val aw = mutableListOf<SportMatch.Lineup.Player>()
        val hb = mutableListOf<SportMatch.Lineup.Player>(); val ab = mutableListOf<SportMatch.Lineup.Player>()
        for (row in r) {
            // A row without an idLineup gets a random id, so its identity is not stable across
            // fetches.
            val pl = SportMatch.Lineup.Player(
                (row.opt("idLineup") as? String) ?: UUID.randomUUID().toString(),
                (row.opt("intSquadNumber") as? String) ?: "",
                (row.opt("strPlayer") as? String) ?: "",
                (row.opt("strPosition") as? String) ?: "",
            )
            // Only the exact string "Yes" counts. A missing or different value puts the player in
            // the away or starting group.
            val home = row.opt("strHome") == "Yes"; val sub = row.opt("strSubstitute") == "Yes"
            when {
                // Splits rows into home starters, away starters, home bench and away bench,
                // matching the Lineup constructor order.
                home && !sub -> hs.add(pl); !home && !sub -> aw.add(pl)
                home -> hb.add(pl); else -> ab.add(pl)
            }
        }
        return SportMatch.Lineup(hs, aw, hb, ab).also { lineups[id] = it }
    }

    // --- transport ---

    internal suspend fun rows(op: String, id: String, key: String): List<JSONObject> =
        json(op, mapOf("id" to id))?.optJSONArray(key).objects()

    /**
     * Used by the day, live and search operations. Each answers under a different array name, and
     * the names are tried in order.
     */
    internal suspend fun events(op: String, params: Map<String, String>): List<SportMatch> {
        val o = json(op, params) ?: return emptyList()
        val arr = o.optJSONArray("events")
            ?: o.optJSONArray("livescores")
            ?: o.optJSONArray("event")
        // Rows that match() rejects are dropped silently.
        return arr.objects().mapNotNull { match(it) }
    }

    /**
     * Network errors, timeouts and bodies that are not a JSON object all end as null. That
     * includes an empty body, since JSONObject("") throws.
     */
    private suspend fun json(op: String, params: Map<String, String>): JSONObject? =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = endpoint.toHttpUrl().newBuilder()
                    .addQueryParameter("op", op)
                    .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
                    .build()
                // The blocking execute runs on the IO dispatcher. The use block closes the
                // response after the body is read.
                client.newCall(Request.Builder().url(url).header("User-Agent", "Playmore").build())
                    .execute().use { JSONObject(it.body?.string().orEmpty()) }
            }.getOrNull()
        }

    internal companion object {
        /**
         * Maps strSport values to slugs. An unmapped sport falls back to "soccer" in match().
         */
        val sports = mapOf(
            "Soccer" to "soccer", "Rugby" to "rugby", "Basketball" to "basketball",
            "American Football" to "football", "Ice Hockey" to "hockey", "Tennis" to "tennis",
        )

        // --- parsing ---

        fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

        /// Scores come back as ints on some rows and strings on others.
        fun JSONObject.text(k: String): String? {
            val v = opt(k)
            // Doubles, JSON null and other types give null.
            return when (v) { is String -> v; is Int, is Long -> v.toString(); else -> null }
        }

        /// French label for a raw statistic name; unknown names are title-cased.
        fun statLabel(raw: String): String = when (raw.lowercase(Locale.ROOT).replace("_", " ")) {
            "expected goals" -> "Buts attendus (xG)"
            "ball possession" -> "Possession"
            "shots on goal" -> "Tirs cadrés"
            "corner kicks" -> "Corners"
            "offsides" -> "Hors-jeu"
            "yellow cards" -> "Cartons jaunes"
            "goalkeeper saves" -> "Arrêts du gardien"
            "red cards" -> "Cartons rouges"
            "passes accurate" -> "Passes réussies"
            "fouls" -> "Fautes"
            "total passes" -> "Passes"
            "shots outsidebox" -> "Tirs hors de la surface"
            "shots off goal" -> "Tirs non cadrés"
            "passes %" -> "Précision des passes"
            "shots insidebox" -> "Tirs dans la surface"
            "blocked shots" -> "Tirs bloqués"
            "free kicks" -> "Coups francs"
            "total shots" -> "Tirs"
            else -> raw.replace("_", " ").split(" ").joinToString(" ") { w ->
                w.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
        }

        /// Timeline row to a moment; rows that are not goals, cards or substitutions give null.
        fun moment(r: JSONObject): SportMatch.Moment? {
            val type = ((r.opt("strTimeline") as? String) ?: "").lowercase(Locale.ROOT)
            val detail = ((r.opt("strTimelineDetail") as? String) ?: "").lowercase(Locale.ROOT)
            // The type is tested for "goal" before "card". A card is red only when its detail
            // mentions "red", so "Yellow Card" and an empty detail both give YELLOW.
            val kind = when {
                "goal" in type -> SportMatch.Kind.GOAL
                "card" in type -> if ("red" in detail) SportMatch.Kind.RED else SportMatch.Kind.YELLOW
                "subst" in type -> SportMatch.Kind.SUBSTITUTION
                else -> return null
            }
            val player = (r.opt("strPlayer") as? String) ?: ""
            val assist = r.opt("strAssist") as? String
            val sub = kind == SportMatch.Kind.SUBSTITUTION
            // A substitution reads "assist ↔ player". When strAssist is absent, only the player
            // name remains.
            val text = if (sub) listOfNotNull(assist, player).joinToString(" \u2194 ") else player
            // Only a string minute is used, so "45" becomes "45'" and an integer intTime gives an
            // empty minute.
            val minute = (r.opt("intTime") as? String)?.let { "$it'" } ?: ""
            return SportMatch.Moment(
                (r.opt("idTimeline") as? String) ?: UUID.randomUUID().toString(),
                minute,
                kind,
                text,
                if (sub) player else null,
                if (sub) assist else null,
                (r.opt("strHome") as? String)?.let { it == "Yes" },
            )
        }

        fun match(e: JSONObject): SportMatch? {
            // Id, both team names and a parseable timestamp are required. A row lacking any of
            // them is skipped.
            val id = e.opt("idEvent") as? String ?: return null
            val home = e.opt("strHomeTeam") as? String ?: return null
            val away = e.opt("strAwayTeam") as? String ?: return null
            if (home.isEmpty() || away.isEmpty()) return null
            val ts = e.opt("strTimestamp") as? String ?: return null
            val start = parse(ts) ?: return null
            val slug = sports[e.opt("strSport") as? String ?: ""] ?: "soccer"
            val status = (e.opt("strStatus") as? String ?: "").uppercase()
            val progress = e.opt("strProgress") as? String
            val (phase, detail) = state(status, progress, start)

            // Scores are hidden before kick-off, so a "pre" team always has a null score even if
            // the row carries one.
            fun team(phase: String, name: String, score: String?, logo: Any?, id: Any?) =
                SportMatch.Team(
                    name,
                    (logo as? String)?.takeIf { it.isNotEmpty() },
                    id as? String,
                    score = if (phase == "pre") null else score,
                    keys = Sports.keys(listOf(name)),
                )

            return SportMatch(
                id,
                // Sport slug prefix, then the league id.
                "$slug/${e.opt("idLeague") as? String ?: ""}",
                e.opt("strLeague") as? String ?: "",
                start,
                e.opt("strVenue") as? String ?: "",
                phase, detail,
                team(phase, home, e.text("intHomeScore"), e.opt("strHomeTeamBadge"), e.opt("idHomeTeam")),
                team(phase, away, e.text("intAwayScore"), e.opt("strAwayTeamBadge"), e.opt("idAwayTeam")),
            )
        }

        /// (phase, detail): pre = kick-off time, in = live minute / HT / period, post = Terminé.
        fun state(status: String, progress: String?, date: Long): Pair<String, String> {
            // Statuses are compared after match() upper-cases them. A status in neither set is
            // treated as live.
            val ft = setOf("FT", "AET", "PEN", "MATCH FINISHED", "AOT", "AP", "FINISHED", "ENDED")
            val scheduled = setOf("", "NS", "NOT STARTED", "TBD", "POSTPONED", "CANCELLED", "CANC", "PST")
            return when {
                ft.contains(status) -> "post" to "Terminé"
                // The date is in seconds, hence the multiplication by 1000. The time is formatted
                // in the JVM default time zone.
                scheduled.contains(status) ->
                    "pre" to SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(date * 1000))
                // For a live match, a numeric progress such as "67" becomes "67'" and other text
                // is shown raw. A null progress shows the status, and an empty progress yields an
                // empty detail.
                status == "HT" -> "in" to "Mi-temps"
                else -> "in" to (if (!progress.isNullOrEmpty() && progress.toIntOrNull() != null) progress + "'" else progress ?: status)
            }
        }

        /**
         * Returns epoch seconds, or null when no pattern matches.
         */
        fun parse(s: String): Long? {
            // Strict: each pattern must consume the whole string.
            for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX")) {
                val f = SimpleDateFormat(pattern, Locale.US).apply {
                    // Patterns without an offset are read as UTC. Non-lenient parsing rejects
                    // out-of-range fields.
                    timeZone = TimeZone.getTimeZone("UTC"); isLenient = false
                }
                val pos = ParsePosition(0)
                val date = f.parse(s, pos) ?: continue
                // A timestamp ending in "+00:00" stops the first pattern short of the end, so it
                // falls through until the XXX pattern consumes it fully.
                if (pos.index == s.length) return date.time / 1000
            }
            return null
        }

        /// UTC calendar day ("yyyy-MM-dd") of a timestamp in milliseconds.
        fun day(ms: Long): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
    }
}
