/*
 * Builds the list of XMLTV guide URLs for a source, downloads them in parallel, and stream-parses
 * each one (gzip or plain) into per-channel programme lists limited to a time window. When several
 * sources describe the same channel, the merge keeps one list per channel, chosen by the latest
 * end time. The merged Guide is stored on disk as versioned compact JSON and read back through the
 * same positional field layout. readCache and writeCache must agree on that layout and on VERSION.
 */
package fr.fenlaria.playmore.core

import java.io.File
import java.io.InputStream
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Programme TV (EPG) au format XMLTV : téléchargement, conversion et cache
 * disque en JSON compact.
 */
object XmlTv {
    /**
     * fetchedAt is in seconds since the epoch, taken when fetch starts. Each channel's list comes
     * from parse, so it is sorted by start time.
     */
    class Guide(val fetchedAt: Long, val channels: Map<String, List<Programme>>)

    /**
     * Six hours expressed in seconds (21600), the same unit as fetchedAt.
     */
    const val LIFETIME = 6L * 60 * 60

    const val FRENCH = ""

    /**
     * Bumping this makes readCache reject every cache written with an older value.
     */
    private const val VERSION = 3

    private object Keys {
        const val v = ""
        const val fetchedAt = "fetchedAt"
        const val channels = "channels"
    }

    /**
     * URLEncoder form-encodes spaces as '+', so they are rewritten to %20 to suit a query string.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** URLs à interroger selon l'origine : la XMLTV du fournisseur si elle
     *  existe, et [FRENCH] quand elle est renseignée. */
    fun urls(src: Source, catalog: Catalog?): List<String> {
        val list = mutableListOf<String>()
        // Xtream sources get the provider's xmltv.php endpoint with URL-encoded credentials; other
        // sources use the catalog's epgUrl, if there is one.
        if (src.type == SourceType.XTREAM) {
            list += src.url + "/xmltv.php?username=" + enc(src.username) + "&password=" + enc(src.password)
        } else {
            catalog?.epgUrl?.let { list += it }
        }
        // The extra guide is appended only when it is non-blank and not already in the list, so it
        // is never fetched twice.
        if (FRENCH.isNotBlank() && FRENCH !in list) list += FRENCH
        return list
    }

    /** Télécharge chaque source et fusionne, garde le programme le plus frais
     *  par chaîne. */
    suspend fun fetch(urls: List<String>): Guide = coroutineScope {
        val now = System.currentTimeMillis() / 1000
        // One IO coroutine per URL. Any network, HTTP or parse failure turns into null for that
        // URL only, so one bad source does not sink the others.
        val guides = urls.map { url ->
            async(Dispatchers.IO) {
                runCatching {
                    Net.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                        if (!resp.isSuccessful) null
                        else resp.body?.byteStream()?.let { parse(it, now - 2 * 86400, now + 86400) }
                    }
                }.getOrNull()
            }
        }.awaitAll().filterNotNull()

        // The call fails only when every URL gave nothing usable.
        if (guides.isEmpty()) throw PlaymoreError("Le guide TV est injoignable.")

        val channels = HashMap<String, List<Programme>>()
        for (g in guides) for ((tvgId, progs) in g) {
            // A channel's list replaces the current one only if its last programme ends strictly
            // later. On a tie the earlier URL in the list wins, and an empty list never wins.
            val newer = (progs.lastOrNull()?.stop ?: 0L) > (channels[tvgId]?.lastOrNull()?.stop ?: 0L)
            if (newer) channels[tvgId] = progs
        }
        return@coroutineScope Guide(now, channels)
    }

    /** Parcourt les événements XML sans jamais matérialiser le document. */
    fun parse(raw: InputStream, from: Long, to: Long): Map<String, List<Programme>> {
        // The 64 KiB buffer supports mark/reset. That lets the two magic bytes be peeked and then
        // replayed to whichever decoder is chosen.
        val buffered = raw.buffered(65536)
        buffered.mark(2)
        // 0x1F 0x8B is the gzip header. If the first byte differs, the second read is skipped by
        // short-circuit, and reset rewinds either way.
        val gzip = buffered.read() == 0x1F && buffered.read() == 0x8B
        buffered.reset()
        val stream = if (gzip) GZIPInputStream(buffered, 65536) else buffered

        val out = HashMap<String, MutableList<Programme>>()
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(stream, null)

        // Per-programme state, reset at each <programme> start tag. A null tvgId means no
        // programme is open, so child tags outside a programme are ignored.
        var tvgId: String? = null
        var subtitle: String? = null
        var episodeNum: String? = null
        var desc: String? = null
        var image: String? = null
        var skip = false
        var title = ""
        var start = 0L
        var stop = 0L

        try {
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "programme" -> {
                            // An unparsable or missing start becomes 0, which the skip rule below
                            // rejects.
                            start = time(parser.getAttributeValue(null, "start")) ?: 0L
                            stop = time(parser.getAttributeValue(null, "stop")) ?: 0L
                            tvgId = parser.getAttributeValue(null, "channel")
                            // Sans chaîne, sans début ou hors fenêtre : le programme est ignoré.
                            skip = tvgId.isNullOrEmpty() || start == 0L || stop <= from || start >= to
                            subtitle = null
                            episodeNum = null
                            desc = null
                            image = null
                            title = ""
                        }
                        // Premier titre gagne ; descriptions plafonnées à 600 caractères.
                        "title" -> if (tvgId != null && !skip && title.isEmpty()) title = parser.nextText().trim()
                        "sub-title" -> if (tvgId != null && !skip && subtitle == null) subtitle = parser.nextText().trim()
                        "episode-num" -> if (tvgId != null && !skip && episodeNum == null &&
                            parser.getAttributeValue(null, "system") == "xmltv_ns"
                        ) episodeNum = episode(parser.nextText())
                        "desc" -> if (tvgId != null && !skip && desc == null) desc = parser.nextText().trim().take(600)
                        "icon" -> if (tvgId != null && !skip && image == null) image = parser.getAttributeValue(null, "src")
                    }
                    // Only a closing programme tag emits a Programme. Missing text fields become
                    // an empty desc or null optional fields.
                    XmlPullParser.END_TAG -> if (parser.name == "programme") {
                        val id = tvgId
                        if (!skip && id != null) {
                            out.getOrPut(id) { mutableListOf() }
                                .add(
                                    Programme(
                                        title, desc ?: "", start, stop,
                                        subtitle?.takeIf { it.isNotEmpty() }, episodeNum,
                                        image?.takeIf { it.isNotEmpty() }
                                    )
                                )
                        }
                        // Clearing the id closes the programme, so stray title or desc tags that
                        // follow are not attributed to it.
                        tvgId = null
                    }
                }
                // nextText() inside a START_TAG branch already moves the parser to the matching
                // end tag, so this next() continues after the element.
                event = parser.next()
            }
        } catch (_: Exception) {
            // Flux tronqué en plein vol : on garde ce qui a été lu.
        }
        // Each channel's list is sorted by start, since fetch's merge compares the last element's
        // stop.
        return out.mapValues { (_, v) -> v.sortedBy { it.start } }
    }

    /** Numérotation d'épisode : les deux premiers numéros, décalés de 1. */
    private fun episode(raw: String): String? {
        // xmltv_ns numbers are zero-based and may carry "/total". For example, "0.4/10." gives [0,
        // 4, null], which becomes "S1 E5".
        val nums = raw.split('.').map { it.split('/').first().trim().toIntOrNull() }
        val season = nums.getOrNull(0)?.let { "S" + (it + 1) }
        val ep = nums.getOrNull(1)?.let { "E" + (it + 1) }
        return listOfNotNull(season, ep).joinToString(" ").takeIf { it.isNotEmpty() }
    }

    /** Horodatage XMLTV (AAAAMMJJhhmmss ±hhmm) en secondes depuis l'epoch UTC. */
    private fun time(s: String?): Long? {
        // Fewer than 14 characters, or any non-numeric field, makes the timestamp unusable (null).
        if (s == null || s.length < 14) return null
        fun num(at: Int, len: Int) = s.substring(at, at + len).toIntOrNull()
        var year = num(0, 4) ?: return null
        val month = num(4, 2) ?: return null
        val day = num(6, 2) ?: return null
        val hour = num(8, 2) ?: return null
        val minute = num(10, 2) ?: return null
        val second = num(12, 2) ?: return null

        // Converts a civil date to a day count with a year that starts in March, so the leap day
        // falls at the end. January becomes month index 10, giving doy = (153*10+2)/5 = 306 days
        // before day 1 of the month.
        if (month <= 2) year -= 1
        val era = (if (year >= 0) year else year - 399) / 400
        val yoe = year - era * 400
        val doy = (153 * (month + (if (month > 2) -3 else 9)) + 2) / 5 + day - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // 719468 shifts the count so that the Unix epoch is day 0.
        val days = era * 146097L + doe - 719468
        var secs = days * 86400 + hour * 3600 + minute * 60 + second

        // Décalage "+0200" après les 14 chiffres de base.
        val rest = s.substring(14).trim()
        if (rest.length >= 5 && (rest[0] == '+' || rest[0] == '-')) {
            val sign = rest[0]
            val o = rest.substring(1).let {
                val h = it.substring(0, 2).toIntOrNull()
                val m = it.substring(2, 4).toIntOrNull()
                if (h == null || m == null) null else h * 3600 + m * 60
            }
            // A positive offset means local time is ahead of UTC, so "+0200" subtracts 7200
            // seconds. A malformed offset is ignored and the time is treated as UTC.
            if (o != null) secs += if (sign == '+') -o else o
        }
        return secs
    }

    private fun file(dir: File, sourceId: String): File {
        // mkdirs runs on every call, so the xmltv folder exists before any read, write or delete.
        val d = File(dir, "xmltv").apply { mkdirs() }
        return File(d, "${M3u.hash(sourceId)}.json")
    }

    fun readCache(dir: File, sourceId: String): Guide? = runCatching {
        // A missing file, bad JSON or a missing key throws inside runCatching and yields null. The
        // return below exits readCache directly, because runCatching is inline.
        val root = JSONObject(file(dir, sourceId).readText())
        // Version à plat : un ancien cache est rafraîchi depuis le réseau.
        if (root.optInt(Keys.v) != VERSION) return null
        val channels = root.getJSONObject(Keys.channels)
        val out = HashMap<String, List<Programme>>()
        for (tvgId in channels.keys()) {
            val arr = channels.getJSONArray(tvgId)
            out[tvgId] = (0 until arr.length()).map { i ->
                val p = arr.getJSONArray(i)
                // Positions 0–6 are start, stop, title, desc, subtitle, episode and image,
                // matching the order writeCache uses.
                Programme(p.getString(2), p.optString(3), p.getLong(0), p.getLong(1),
                    p.optString(4).ifEmpty { null },
                    p.optString(5).ifEmpty { null },
                    p.optString(6).ifEmpty { null })
            }
        }
        Guide(root.getLong(Keys.fetchedAt), out)
    }.getOrNull()

    fun writeCache(dir: File, sourceId: String, g: Guide) {
        // Write failures are swallowed, so a failed write simply leaves no usable cache.
        runCatching {
            val channels = JSONObject()
            for ((tvgId, progs) in g.channels) {
                // Compact : programmes en tableaux, sans clés répétées.
                channels.put(tvgId, JSONArray().also { arr ->
                    progs.forEach {
                        arr.put(
                            JSONArray().put(it.start).put(it.stop).put(it.title).put(it.desc)
                                .put(it.subtitle ?: "").put(it.episode ?: "").put(it.image ?: "")
                        )
                    }
                })
            }
            file(dir, sourceId).writeText(
                JSONObject()
                    .put(Keys.v, VERSION)
                    .put(Keys.fetchedAt, g.fetchedAt)
                    .put(Keys.channels, channels)
                    .toString()
            )
        }
    }

    fun forget(dir: File, sourceId: String) {
        // The result of delete is ignored, so a missing file is not an error.
        file(dir, sourceId).delete()
    }
}
