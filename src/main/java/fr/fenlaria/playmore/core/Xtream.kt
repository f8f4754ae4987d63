/*
 * Turns user input or an M3U link into a base server address, builds authenticated player_api.php
 * and stream URLs from a Source, and parses the JSON replies into catalog, EPG and detail models.
 * Every request goes through api(), which appends the URL-encoded username and password, plus an
 * optional action and extra parameters. The two text() helpers turn blank or literal "null" values
 * into null, so callers can chain fallbacks with ?:. load() requires a successful auth in
 * user_info before it fetches categories, movies, series and live streams, in that order.
 */
package fr.fenlaria.playmore.core

import android.util.Base64
import org.json.JSONObject

object Xtream {
    fun normalizeServer(raw: String): String? {
        var t = raw.trim()
        if (!t.contains(Regex("^https?://", RegexOption.IGNORE_CASE))) t = "http://$t"
        val uri = runCatching { java.net.URI(t) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        // URI.port is -1 when no port is given, so nothing is appended in that case.
        val port = if (uri.port > 0) ":${uri.port}" else ""
        val path = (uri.path ?: "").replace(Regex("/(player_api|get|xmltv)\\.php$", RegexOption.IGNORE_CASE), "")
            .trimEnd('/')
        return "${uri.scheme}://$host$port$path"
    }

    /** Récupère serveur + identifiants depuis un lien M3U Xtream (…/get.php?username=…). */
    fun fromM3uLink(raw: String): Source? {
        val uri = runCatching { java.net.URI(raw.trim()) }.getOrNull() ?: return null
        // Only paths ending in get.php or player_api.php are accepted; any other link returns
        // null.
        if (uri.path?.contains(Regex("/(get|player_api)\\.php$", RegexOption.IGNORE_CASE)) != true) return null
        // The query is split by hand. Parts without "=" are dropped, only values are URL-decoded,
        // and for a repeated key toMap keeps the last value.
        val params = (uri.rawQuery ?: "").split('&').mapNotNull { part ->
            val kv = part.split('=', limit = 2)
            if (kv.size == 2) kv[0] to java.net.URLDecoder.decode(kv[1], "UTF-8") else null
        }.toMap()
        val u = params["username"].orEmpty(); val p = params["password"].orEmpty()
        if (u.isEmpty() || p.isEmpty() || uri.host == null) return null
        val port = if (uri.port > 0) ":${uri.port}" else ""
        // The url keeps only scheme, host and port, so api() and the stream URL builders can
        // append their own paths to it.
        return Source(name = "Xtream", type = SourceType.XTREAM,
            url = "${uri.scheme}://${uri.host}$port", username = u, password = p)
    }

    /**
     * URLEncoder writes spaces as "+". They are replaced with %20 so the value also works inside
     * the path segments of stream URLs.
     */
    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    /**
     * Keys and the action name are inserted raw; only credentials and extra values are encoded.
     * Example: action "get_series" gives
     * ".../player_api.php?username=u&password=p&action=get_series".
     */
    private fun api(src: Source, action: String? = null, extra: Map<String, String> = emptyMap()): String {
        val a = if (action == null) "" else "&action=$action"
        val ex = extra.entries.joinToString("") { "&${it.key}=${enc(it.value)}" }
        return "${src.url}/player_api.php?username=${enc(src.username)}&password=${enc(src.password)}$a$ex"
    }

    /**
     * Returns the first standalone four-digit year starting with 19 or 20; for example, "Film
     * (2019) 4K" gives "2019".
     */
    private fun yearIn(s: String?) = s?.let { Regex("\\b(19|20)\\d{2}\\b").find(it)?.value }
    private fun text(m: Map<String, String>, k: String) =
        m[k]?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
    /**
     * Returns null for a missing key or a JSON null. Numbers go through toString, so 3 and "3" are
     * both read as "3".
     */
    private fun text(o: JSONObject, k: String): String? {
        if (!o.has(k) || o.isNull(k)) return null
        return o.opt(k).toString().trim().takeIf { it.isNotEmpty() && it != "null" }
    }

    /** Connexions du compte selon le fournisseur : en cours (active_cons) et maximum (max_connections). */
    suspend fun connections(src: Source): Pair<Int, Int?> {
        // Values are parsed as Double and truncated, so "2.0" gives 2. A missing active_cons or
        // user_info counts as 0; a missing max_connections stays null.
        val info = JSONObject(Net.text(api(src))).optJSONObject("user_info") ?: return 0 to null
        return (text(info, "active_cons")?.toDoubleOrNull()?.toInt() ?: 0) to text(info, "max_connections")?.toDoubleOrNull()?.toInt()
    }

    /** Charge tout le catalogue : catégories, films, séries et TV en direct. */
    suspend fun load(src: Source, progress: (String, Float) -> Unit): Catalog {
        // The progress fractions are fixed milestones, not measured completion.
        progress("Connexion", 0.02f)
        val root = JSONObject(Net.text(api(src)))
        val authId = root.optJSONObject("user_info")
        // A missing or non-1 auth value is treated as wrong credentials.
        if (authId == null || authId.optInt("auth") != 1)
            throw PlaymoreError("Identifiant ou mot de passe incorrect.")
        val status = authId.optString("status")
        // The status is only checked when it is non-empty; the match is case-insensitive.
        if (status.isNotEmpty() && !status.contains("active", true))
            throw PlaymoreError("Abonnement inactif ($status).")
        val serverTz = root.optJSONObject("server_info")?.let { text(it, "timezone") }
        val maxConnections = text(authId, "max_connections")?.toDoubleOrNull()?.toInt()
        val expDate = text(authId, "exp_date")?.toDoubleOrNull()?.toLong()
        // allowed_output_formats décide de l'extension des flux en direct.
        val fmts = authId.optJSONArray("allowed_output_formats")
            ?.let { arr -> List(arr.length()) { i -> arr.getString(i) } }
        // Format préféré si la liste est absente, vide ou le contient.
        val preferredFormat = fmts.isNullOrEmpty() || fmts.contains("ts")

        val categories = ArrayList<Category>()
        for ((kind, action) in listOf(
            Kind.LIVE to "get_live_categories",
            Kind.MOVIE to "get_vod_categories",
            Kind.SERIES to "get_series_categories"
        )) {
            // Each kind is wrapped separately, so a failing category list does not stop the
            // others. Categories added before a failure are kept.
            runCatching {
                Net.records(api(src, action)) { r ->
                    val id = text(r, "category_id") ?: return@records
                    // The id is prefixed with the kind name so ids from different kinds cannot
                    // collide. Items build the same prefix for their categoryId, using "0" when
                    // the id is missing.
                    categories.add(Category("${kind.name}:$id", text(r, "category_name") ?: "", kind))
                }
            } // catégories facultatives : on ignore l'erreur et on continue
        }

        // Note doublée si présente, sinon champ "rating".
        fun rating(m: Map<String, String>) =
            text(m, "rating_5based")?.toDoubleOrNull()?.times(2) ?: text(m, "rating")?.toDoubleOrNull()

        val movies = ArrayList<MovieItem>()
        progress("Films", 0.05f)
        // Unlike the category calls, a failure here propagates out of load.
        Net.records(api(src, "get_vod_streams")) { r ->
            val id = text(r, "stream_id") ?: return@records
            val name = (r["name"] ?: "").trim()
            // The year found in the name takes priority over the year field.
            val year = yearIn(name) ?: yearIn(text(r, "year"))
            // The URL has the form /movie/user/pass/id.ext. A missing container_extension leaves a
            // trailing dot.
            movies.add(MovieItem(
                id = id, name = name, poster = text(r, "stream_icon"),
                categoryId = "MOVIE:${text(r, "category_id") ?: "0"}",
                url = "${src.url}/movie/${enc(src.username)}/${enc(src.password)}/$id.${text(r, "container_extension") ?: ""}",
                rating = rating(r),
                year = year, added = text(r, "added")?.toDoubleOrNull(),
                genre = text(r, "genre"),
            ))
        }

        val series = ArrayList<SeriesItem>()
        progress("Séries", 0.40f)
        Net.records(api(src, "get_series")) { r ->
            val id = text(r, "series_id") ?: return@records
            val name = (r["name"] ?: "").trim()
            // For series the order is reversed: the release date comes first, and the name is the
            // fallback.
            val year = yearIn(text(r, "releaseDate") ?: text(r, "release_date")) ?: yearIn(name)
            series.add(SeriesItem(
                id = id, name = name, poster = text(r, "cover"),
                categoryId = "SERIES:${text(r, "category_id") ?: "0"}",
                rating = rating(r),
                year = year, added = text(r, "last_modified")?.toDoubleOrNull(),
                genre = text(r, "genre"), plot = text(r, "plot"),
                backdrop = text(r, "backdrop_path"),
            ))
        }

        val live = ArrayList<LiveItem>()
        progress("TV en direct", 0.70f)
        Net.records(api(src, "get_live_streams")) { r ->
            val id = text(r, "stream_id") ?: return@records
            val name = (r["name"] ?: "").trim()
            val categoryId = "LIVE:${text(r, "category_id") ?: "0"}"
            // Uses .ts when the account allows it (or lists no formats), otherwise .m3u8.
            val url = "${src.url}/live/${enc(src.username)}/${enc(src.password)}/$id.${if (preferredFormat) "ts" else "m3u8"}"
            val epgNum = text(r, "num")?.toDoubleOrNull()?.toInt()
            // Archive is enabled only when tv_archive equals 1. Its duration is then at least 1
            // and defaults to 1; otherwise archive is null.
            val hasArchive = text(r, "tv_archive")?.toDoubleOrNull()?.toInt() == 1
            live.add(LiveItem(
                id = id, name = name, logo = text(r, "stream_icon"),
                categoryId = categoryId, url = url,
                epgId = text(r, "epg_channel_id"), num = epgNum,
                archive = if (hasArchive) maxOf(1, text(r, "tv_archive_duration")?.toDoubleOrNull()?.toInt() ?: 1) else null,
            ))
        }

        progress("Finalisation", 0.95f)
        // Any single non-empty list is enough; an entirely empty catalog is reported as an error.
        if (live.isEmpty() && movies.isEmpty() && series.isEmpty())
            throw PlaymoreError("Connexion réussie mais le serveur ne renvoie aucun contenu.")

        return Catalog(categories, live, movies, series, serverTz, maxConnections, expDate)
    }

    /** Décodeur base64 tolérant (champs EPG). */
    private fun b64(s: String?): String =
        if (s.isNullOrEmpty()) "" else runCatching {
            // Pads to a multiple of 4, so a length of 6 gets "==". On a decode failure the input
            // is returned as is; null or empty input gives "".
            String(Base64.decode(s + "=".repeat((4 - s.length % 4) % 4), Base64.DEFAULT), Charsets.UTF_8)
        }.getOrDefault(s)

    /** URL de relecture d'un programme passé (catchup). */
    fun catchupUrl(src: Source, streamId: String, start: Long, stop: Long, timezone: String?): String {
        // start and stop are Unix seconds. The start time is formatted in the given timezone, or
        // the device timezone when null.
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US)
        fmt.timeZone = timezone?.let { java.util.TimeZone.getTimeZone(it) } ?: java.util.TimeZone.getDefault()
        // Duration is in whole minutes with a minimum of 1: start 1000 and stop 4600 give 60, and
        // a span under 60 seconds gives 1.
        val duration = maxOf(1, ((stop - start) / 60).toInt())
        return "${src.url}/timeshift/${enc(src.username)}/${enc(src.password)}/$duration/" +
            "${fmt.format(java.util.Date(start * 1000))}/$streamId" + ".ts"
    }

    /** Programmes à venir d'une chaîne. */
    suspend fun shortEpg(src: Source, streamId: String, limit: Int = 4): List<Programme> {
        val raw = Net.text(api(src, "get_short_epg",
            mapOf("stream_id" to streamId, "limit" to limit.toString())))
        val arr = JSONObject(raw).optJSONArray("epg_listings") ?: return emptyList()
        // Only programmes that have already ended are dropped, so the one currently airing is
        // kept.
        val now = System.currentTimeMillis() / 1000
        val out = ArrayList<Programme>()
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            // Entries whose timestamps are missing or not integers are skipped.
            val start = text(e, "start_timestamp")?.toLongOrNull() ?: continue
            val stop = text(e, "stop_timestamp")?.toLongOrNull() ?: continue
            if (stop <= now) continue
            out.add(Programme(b64(text(e, "title")), b64(text(e, "description")), start, stop))
        }
        return out.sortedBy { it.start }
    }

    /** Fiche détaillée d'un film. */
    suspend fun movieDetails(src: Source, id: String): Details {
        val root = JSONObject(Net.text(api(src, "get_vod_info", mapOf("vod_id" to id))))
        // Without an info object an empty Details is returned.
        val i = root.optJSONObject("info") ?: return Details()
        // backdrop_path may be an array, in which case its first element is used, or a plain
        // string.
        return Details(
            plot = text(i, "plot") ?: text(i, "description"),
            cast = text(i, "cast") ?: text(i, "actors"),
            director = text(i, "director"), genre = text(i, "genre"),
            release = text(i, "releasedate") ?: text(i, "release_date"),
            duration = text(i, "duration"),
            rating = text(i, "rating")?.toDoubleOrNull(),
            backdrop = i.optJSONArray("backdrop_path")?.optString(0) ?: text(i, "backdrop_path"),
            poster = text(i, "movie_image") ?: text(i, "cover_big"),
            trailer = text(i, "youtube_trailer"),
        )
    }

    /** Fiche détaillée d'une série + épisodes. */
    suspend fun seriesDetails(src: Source, id: String): Details {
        val root = JSONObject(Net.text(api(src, "get_series_info", mapOf("series_id" to id))))
        // A missing info object still lets the episodes be parsed.
        val i = root.optJSONObject("info") ?: JSONObject()
        val seasons = ArrayList<Season>()
        fun addSeason(num: Int, eps: org.json.JSONArray) {
            val list = ArrayList<Episode>()
            for (k in 0 until eps.length()) {
                val e = eps.optJSONObject(k) ?: continue
                // Episodes without an id are skipped.
                val eid = text(e, "id") ?: continue
                val info = e.optJSONObject("info") ?: JSONObject()
                // A missing or non-numeric episode_num falls back to the 1-based position in the
                // array.
                val epNum = text(e, "episode_num")?.toIntOrNull() ?: k + 1
                list.add(Episode(
                    id = eid, title = text(e, "title") ?: "Épisode $epNum",
                    season = text(e, "season")?.toIntOrNull() ?: num, episode = epNum,
                    url = "${src.url}/series/${enc(src.username)}/${enc(src.password)}/$eid.${text(e, "container_extension") ?: ""}",
                    image = text(info, "movie_image") ?: text(info, "cover_big"),
                    plot = text(info, "plot"), duration = text(info, "duration"),
                    rating = text(info, "rating")?.toDoubleOrNull()?.takeIf { it > 0 },
                ))
            }
            // Episodes are sorted by number, and a season with no valid episodes is not added.
            list.sortedBy { it.episode }.takeIf { it.isNotEmpty() }?.let { seasons.add(Season(num, it)) }
        }
        // episodes peut être un objet { "1": [...] } ou une liste.
        root.optJSONObject("episodes")?.let { bySeason ->
            bySeason.keys().forEach { k -> bySeason.optJSONArray(k)?.let { addSeason(k.toIntOrNull() ?: 0, it) } }
        }
        // In the list form the season number comes from the position: index 0 becomes season 1.
        root.optJSONArray("episodes")?.let { arr ->
            for (s in 0 until arr.length()) arr.optJSONArray(s)?.let { addSeason(s + 1, it) }
        }
        // Seasons are sorted by number; object keys that are not numeric become season 0.
        return Details(
            plot = text(i, "plot"), cast = text(i, "cast"), director = text(i, "director"),
            genre = text(i, "genre"), release = text(i, "releaseDate") ?: text(i, "release_date"),
            rating = text(i, "rating")?.toDoubleOrNull(),
            backdrop = i.optJSONArray("backdrop_path")?.optString(0) ?: text(i, "backdrop_path"),
            poster = text(i, "cover"), seasons = seasons.sortedBy { it.number },
            trailer = text(i, "youtube_trailer"),
        )
    }
}
