/*
 * Finds metadata for films, series and actors by querying Wikidata, Wikipedia, Wikimedia Commons,
 * TVMaze and the app's own trailer endpoint, and parses each JSON reply into small data classes.
 * Work lookups go through info(), which checks an in-memory map, then SharedPreferences, and
 * otherwise runs one network lookup per key while concurrent callers await the same deferred.
 * lookUp merges Wikidata results with TVMaze for series, and the Wikidata helpers share the wiki,
 * entities and claims accessors. Every request goes through get on the IO dispatcher, which turns
 * any failure into null. setup must run first, or nothing is read from or written to disk.
 */
package fr.fenlaria.playmore.core

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Métadonnées d'œuvres via Wikidata, Wikipédia et TVMaze, mises en cache en mémoire et sur disque. */
object Metadata {

    /**
     * Every field defaults to empty or null, so Info() is the empty result stored for a failed or
     * fruitless lookup.
     */
    data class Info(
        /** Titres FR et EN, puis les titres (P1476) de l'œuvre. */
        val titles: List<String> = emptyList(),
        /** Libellés dans toutes les langues demandées. */
        val altTitles: List<String> = emptyList(),
        val trailer: String? = null,
        /** Identifiants des bandes-annonces, les françaises en tête. */
        val trailers: List<String> = emptyList(),
        val minutes: Int? = null,
        /** Portraits des acteurs, indexés par nom replié. */
        val photos: Map<String, String> = emptyMap(),
        /** Résumé français de l'œuvre s'il a une page Wikipédia FR, sinon null. */
        val plotFR: String? = null,
        /** Note critique sur 10, ou null. */
        val rating: Double? = null,
    )

    /**
     * Built only by bio, whose text is always a summary longer than 40 characters.
     */
    data class Bio(
        val text: String,
        /** Page Wikipédia source (FR si elle existe, sinon EN). */
        val page: String,
        val image: String? = null,
    )

    // In-memory (lookups within a session)
    private val cache = HashMap<String, Info>()
    /**
     * Holds one deferred per key while its first caller resolves it; later callers for that key
     * await it instead of querying again.
     */
    private val inFlight = HashMap<String, CompletableDeferred<Info>>()
    /**
     * Guards cache and inFlight together, so a key is never both missing from the cache and
     * unclaimed while a lookup runs.
     */
    private val mutex = Mutex()

    // On disk: resolved info is kept for a week, an empty result for a day.
    private const val NOTHING_FOR = 24L * 60 * 60 * 1000
    /**
     * Entries older than this are ignored by readDisk and refetched; the empty-result limit above
     * is shorter.
     */
    private const val TTL = 7L * 24 * 60 * 60 * 1000
    /**
     * Stays null until setup runs, and readDisk and writeDisk do nothing while it is null.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Only the first call takes effect. The application context is kept rather than the caller's,
     * so the object holds no reference to a shorter-lived context.
     */
    fun setup(context: Context) {
        if (prefs == null) prefs = context.applicationContext.getSharedPreferences("metadata", Context.MODE_PRIVATE)
    }

    /**
     * The key joins kind, title and year, e.g. "MOVIE|Alien|1979", or "MOVIE|Alien|" when year is
     * null, so the same title with and without a year is looked up separately.
     */
    suspend fun info(title: String, year: String?, kind: Kind): Info {
        val key = "${kind.name}|$title|${year.orEmpty()}"
        // owner is true only for the caller that created the deferred; a memory or disk hit
        // returns from the whole function inside the lock.
        val (deferred, owner) = mutex.withLock {
            cache[key]?.let { return it }
            readDisk(key)?.let { cache[key] = it; return it }
            inFlight[key]?.let { it to false }
                ?: CompletableDeferred<Info>().also { inFlight[key] = it }.let { it to true }
        }
        // Non-owners suspend until the owner completes the deferred with its result.
        if (!owner) return deferred.await()
        // A failed lookup counts as an empty result.
        val result = try {
            lookUp(title, year, kind)
        } catch (e: Throwable) {
            // The empty Info is cached like any result; on disk it is marked empty and expires
            // after a day.
            Info()
        }
        // Caching and removal from inFlight happen under one lock, so a caller arriving afterwards
        // finds the cache entry rather than a stale deferred.
        mutex.withLock { cache[key] = result; inFlight.remove(key) }
        // Written outside the lock, since the SharedPreferences editor needs no coroutine lock.
        writeDisk(key, result)
        // Completed only after the cache is filled, so waiters and later callers see the same
        // value.
        deferred.complete(result)
        return result
    }

    /** The resolved info when it is already in the in-memory cache. */
    fun cachedInfo(title: String, year: String?, kind: Kind): Info? =
        cache["${kind.name}|$title|${year.orEmpty()}"]

    /**
     * Returns null for no prefs, no entry, an expired entry or unparsable JSON, which all send
     * info() to a fresh lookup. An entry flagged empty and written 25 hours ago is past
     * NOTHING_FOR and is ignored.
     */
    private fun readDisk(k: String): Info? {
        val p = prefs ?: return null
        val raw = p.getString(k, null) ?: return null
        return try {
            val o = JSONObject(raw)
            val miss = o.optBoolean("empty")
            // A missing "at" reads as 0, so such an entry always counts as expired.
            if (System.currentTimeMillis() - o.optLong("at") > if (miss) NOTHING_FOR else TTL) return null
            val ph = o.optJSONObject("photos")
            // Zero minutes and a zero rating come back as null, which matches writeDisk omitting
            // those fields when null.
            Info(
                list(o, "titles"), list(o, "alt"), o.str("trailer"), list(o, "trailers"),
                o.optInt("minutes", 0).takeIf { it > 0 },
                buildMap { ph?.keys()?.forEach { name -> put(name, ph.getString(name)) } },
                o.str("plotFR"),
                o.optDouble("rating", 0.0).takeIf { it > 0 },
            )
        } catch (e: Throwable) { null }
    }

    /**
     * Reads a JSON string array into a list; a missing array gives an empty list, and a non-string
     * element throws, which readDisk turns into null.
     */
    private fun list(o: JSONObject, name: String): List<String> {
        val a = o.optJSONArray(name) ?: return emptyList()
        return (0 until a.length()).map { a.getString(it) }
    }

    /**
     * Stores the Info as JSON with its write time. The empty flag looks only at titles, trailer
     * and photos, so an Info holding just a rating or a plot is still kept for a day only.
     */
    private fun writeDisk(k: String, i: Info) {
        val p = prefs ?: return
        val o = JSONObject()
            .put("at", System.currentTimeMillis())
            .put("empty", i.titles.isEmpty() && i.trailer == null && i.photos.isEmpty())
            .put("titles", JSONArray(i.titles))
            .put("alt", JSONArray(i.altTitles))
            .put("trailers", JSONArray(i.trailers))
            .put("photos", JSONObject(i.photos))
        // Optional fields are left out when null rather than stored as JSON null.
        i.trailer?.let { o.put("trailer", it) }
        i.minutes?.let { o.put("minutes", it) }
        i.plotFR?.let { o.put("plotFR", it) }
        i.rating?.let { o.put("rating", it) }
        // apply() writes asynchronously, so the caller is not blocked on disk.
        p.edit().putString(k, o.toString()).apply()
    }

    /** The video id behind whatever a trailer field holds: a full link or the bare id. */
    fun youtubeId(raw: String?): String? {
        // Blank or null input gives null. The returns inside runCatching leave youtubeId itself,
        // because runCatching is inline.
        val v = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        runCatching {
            // Text that is not an http(s) URL makes toHttpUrl throw; runCatching swallows it and
            // the bare-id check below decides.
            val url = v.toHttpUrl()
            // A "watch?v=abc" style link gives "abc" whatever the host.
            url.queryParameter("v")?.let { return it }
            // For a host containing "youtu" without a v parameter, the last non-empty path segment
            // is the id; other hosts fall through to the length check on the whole text.
            if (url.host.contains("youtu")) return url.pathSegments.lastOrNull { it.isNotEmpty() }
        }
        // A bare id is exactly 11 characters.
        return v.takeIf { it.length == 11 }
    }

    /** Accents, case and punctuation off, words joined by single spaces. */
    fun fold(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase()
            .split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.joinToString(" ")

    /** Accents and case off, punctuation kept. */
    private fun foldText(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase()

    /** A film or series a person is credited in, with its labels and earliest known year. */
    data class Work(val titles: List<String>, val year: Int?, val kind: Kind)

    /**
     * A null array gives an empty list, and elements that are not objects are skipped, so callers
     * can chain optJSONArray without null checks.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        this?.let { a -> buildList { for (i in 0 until a.length()) a.optJSONObject(i)?.let(::add) } } ?: emptyList()

    /**
     * The Wikidata and TVMaze lookups run concurrently inside one scope, so a failure in either
     * cancels the other and reaches info(), which stores an empty result.
     */
    private suspend fun lookUp(title: String, year: String?, kind: Kind): Info = coroutineScope {
        val found = async { wikidata(title, year, kind) }
        // Series also get TVMaze's rating and cast portraits.
        val cast = if (kind == Kind.SERIES) async { tvmaze(title) } else null
        val info = found.await()
        // Movies have no TVMaze call, so the Wikidata result is returned as is.
        val (photos, rating) = cast?.await() ?: return@coroutineScope info
        // In photos + info.photos the right side wins, so Wikidata portraits replace TVMaze ones
        // for the same folded name, and a Wikidata rating takes precedence over TVMaze's.
        info.copy(photos = photos + info.photos, rating = info.rating ?: rating)
    }

    /**
     * The official trailer is placed first, then the Wikidata trailers from the cached info(); ids
     * already in known are dropped and duplicates removed. Both sources are fetched concurrently,
     * then MetadataVideos.kt labels them and adds the extra videos found for the title.
     */
    suspend fun videos(title: String, year: String?, kind: Kind, known: List<String>): List<DetailVideo> =
        coroutineScope {
            val official = async { officialTrailer(title, year, kind) }
            val found = async { info(title, year, kind).trailers }
            val trailers = (listOfNotNull(official.await()) + found.await()).filter { it !in known }.distinct()
            videos(trailers, title, year, kind)
        }

    /** The official trailer id known to the app's own service, if any; with [query], a video of
     *  that type (teaser, making of…) instead. */
    suspend fun officialTrailer(title: String, year: String?, kind: Kind, query: String? = null): String? {
        // The query always carries title and kind; year and q are added only when given.
        val builder = "https://media-app.example/api/trailer.php".toHttpUrl().newBuilder()
            .addQueryParameter("title", title)
        if (year != null) builder.addQueryParameter("year", year)
        if (query != null) builder.addQueryParameter("q", query)
        val url = builder.addQueryParameter("kind", if (kind == Kind.SERIES) "series" else "movie").build()
        // The reply's "id" may be a full link or a bare id; youtubeId accepts both, and a failed
        // request gives null.
        return youtubeId(get(url)?.str("id"))
    }

    /** A short Wikipedia summary of a person found through Wikidata; null when there is none. */
    suspend fun bio(name: String): Bio? {
        // A blank name returns null without any request.
        val n = name.trim().ifEmpty { return null }
        // The search also matches namesakes: people with an acting occupation come first, and only
        // humans count.
        val q = wiki(mapOf("action" to "wbsearchentities", "search" to n, "language" to "fr", "type" to "item", "limit" to "7")) ?: return null
        // Search results keep the service's ranking, and at most seven candidates are considered.
        val ids = q.optJSONArray("search").objects().mapNotNull { i -> i.str("id") }
        if (ids.isEmpty()) return null
        // Entities are fetched with fr and en labels, claims and sitelinks; if no batch succeeds,
        // there is no bio.
        val entities = entities(ids) ?: return null
        val actorJobs = setOf("Q33999", "Q10800557", "Q10798782", "Q2405480", "Q2259451", "Q948329")
        // A candidate counts as an actor when any occupation claim (P106) points at one of the ids
        // in actorJobs; an unknown id counts as not.
        fun acts(id: String) = entities[id]?.let { e ->
            e.claims("P106").any { (it.value as? JSONObject)?.str("id") in actorJobs }
        } ?: false
        // partition keeps search order inside each group, so actors come first in ranking order,
        // followed by the rest in ranking order.
        val (actors, other) = ids.partition(::acts)
        for (id in actors + other) {
            val e = entities[id] ?: continue
            // Candidates whose P31 claims lack the required class are skipped and the next one is
            // tried.
            if (e.claims("P31").none { (it.value as? JSONObject)?.str("id") == "Q5" }) continue
            val links = e.optJSONObject("sitelinks") ?: return null
            // French page first, then English. A language is passed over when there is no page,
            // the summary request fails, or the extract is 40 characters or fewer.
            for (lang in listOf("fr", "en")) {
                val page = links.optJSONObject("${lang}wiki")?.str("title") ?: continue
                val s = pathEncode(page)
                // pathEncode turns spaces into %20 and keeps parentheses, commas, apostrophes and
                // colons readable in the page path.
                val summary = get("https://$lang.wikipedia.org/api/rest_v1/page/summary/$s".toHttpUrl()) ?: continue
                val bio = summary.str("extract")?.takeIf { it.length > 40 } ?: continue
                // The original image is preferred over the thumbnail; both may be absent, leaving
                // image null.
                val portrait = summary.optJSONObject("originalimage")?.str("source")
                    ?: summary.optJSONObject("thumbnail")?.str("source")
                // The mobile page link from the summary is used when present, else a link is built
                // from the encoded title.
                return Bio(bio,
                    summary.optJSONObject("content_urls")?.optJSONObject("mobile")?.str("page")
                        ?: "https://$lang.wikipedia.org/wiki/$s",
                    portrait)
            }
            // The first candidate that passes the class check decides the result: when neither of
            // its pages yields a summary, no later candidate is tried.
            return null
        }
        return null
    }

    /** A wide, large photo of [name] out of Wikimedia Commons; null when none fits. */
    suspend fun widePhoto(name: String, width: Int): String? {
        // A blank name gives null. The search asks for up to forty bitmap files whose text
        // contains the quoted name.
        val n = name.trim().ifEmpty { return null }
        val url = "https://commons.wikimedia.org/w/api.php".toHttpUrl().newBuilder()
            .addQueryParameter("action", "query")
            .addQueryParameter("format", "json")
            .addQueryParameter("generator", "search")
            .addQueryParameter("gsrsearch", "\"$n\" filetype:bitmap")
            .addQueryParameter("gsrnamespace", "6")
            .addQueryParameter("gsrlimit", "40")
            .addQueryParameter("prop", "imageinfo")
            .addQueryParameter("iiprop", "url|size")
            // A thumbnail at the asked width rather than the original.
            .addQueryParameter("iiurlwidth", width.toString()).build()
        // Pages are keyed by page id; a failed request or a reply without pages gives null.
        val pages = get(url)?.optJSONObject("query")?.optJSONObject("pages") ?: return null
        // The name is folded the same way as the file titles, so accents and case do not stop the
        // prefix match.
        val wanted = foldText(n)
        // Returns 0 for files to reject, else a positive score. drop(5) removes the "File:"
        // namespace prefix, so the file name itself must start with the name.
        fun score(title: String, w: Double, h: Double): Double {
            val t = foldText(title.drop(5))
            val ratio = w / h
            return when {
                !t.startsWith(wanted) -> 0.0
                // Several people or a signature.
                " and " in t || " et " in t || "," in t || "signature" in t -> 0.0
                t.endsWith(".png") || t.endsWith(".gif") -> 0.0
                // Keeps landscape pictures only, e.g. 3000 by 2000 has ratio 1.5 and passes, while
                // 2000 by 2000 or anything under 1800 wide fails.
                ratio !in 1.3..1.9 || w < 1_800 -> 0.0 // only a wide, large picture
                else -> {
                    // The latest year in the file name wins, then the width.
                    val year = Regex("""(?:19|20)\d\d""").findAll(t).mapNotNull { it.value.toDoubleOrNull() }
                        .filter { it > 1950 }.maxOrNull() ?: 2005.0
                    // One year is worth 10 points and the capped width at most 6, so the year
                    // always dominates: "Name 2019.jpg" at 2400 wide scores 20190 + 2.4 = 20192.4,
                    // and a file without a year counts as 2005.
                    year * 10 + w.coerceAtMost(6_000.0) / 1_000
                }
            }
        }
        // Each page contributes its first imageinfo entry; the highest positive score wins, and
        // its thumbnail URL is preferred over the original.
        return pages.keys().asSequence().mapNotNull { k ->
            val page = pages.optJSONObject(k) ?: return@mapNotNull null
            val title = page.str("title") ?: return@mapNotNull null
            val info = page.optJSONArray("imageinfo")?.optJSONObject(0) ?: return@mapNotNull null
            val w = info.optDouble("width", 0.0); val h = info.optDouble("height", 0.0)
            // A missing or zero height would make the ratio infinite or NaN, so such files are
            // dropped before scoring.
            if (h <= 0) return@mapNotNull null
            val image = info.str("thumburl") ?: info.str("url") ?: return@mapNotNull null
            val s = score(title, w, h).takeIf { it > 0 } ?: return@mapNotNull null
            s to image
        }.maxByOrNull { it.first }?.second
    }

    /** Films and series crediting a person as cast member (P161) on Wikidata, newest first. */
    suspend fun filmography(name: String): List<Work> {
        // Backslashes and double quotes are stripped because the name is pasted inside SPARQL
        // string literals; an empty result returns an empty list with no request.
        val q = name.trim().replace("\\", "").replace("\"", "").ifEmpty { return emptyList() }
        // Wikidata class id -> kind.
        val kindOf = HashMap<String, Kind>().apply { classes.forEach { (k, ids) -> ids.forEach { put(it, k) } } }
        // The person must carry an exact English or French label and the P31 value checked by the
        // query; each work and matching class yields one row with the earliest P577 date.
        val query = """
            SELECT ?work ?c (MIN(?d) AS ?date) WHERE {
              { ?p rdfs:label "$q"@en } UNION { ?p rdfs:label "$q"@fr }
              ?p wdt:P31 wd:Q5 .
              ?work wdt:P161 ?p ; wdt:P31 ?c .
              VALUES ?c { ${classes.values.flatten().joinToString(" ") { "wd:$it" }} }
              OPTIONAL { ?work wdt:P577 ?d }
            } GROUP BY ?work ?c
        """.trimIndent()
        val url = "https://query.wikidata.org/sparql".toHttpUrl().newBuilder()
            .addQueryParameter("query", query).addQueryParameter("format", "json").build()
        // One retry after a short pause.
        val json = get(url, timeoutSeconds = 30) ?: run { delay(1_000); get(url, timeoutSeconds = 30) }
        val rows = json?.optJSONObject("results")?.optJSONArray("bindings").objects()
        val minYear = HashMap<String, Int?>()
        val kindOfWork = HashMap<String, Kind>()
        // Works in first-seen order; each keeps its earliest year.
        val order = ArrayList<String>()
        for (row in rows) {
            // Bindings hold entity URIs, so the id is the part after the last slash.
            val id = row.field("work")?.substringAfterLast('/')?.takeIf { it.isNotEmpty() } ?: continue
            // Rows whose class does not map back to a kind are skipped.
            val kind = kindOf[row.field("c")?.substringAfterLast('/') ?: continue] ?: continue
            // The first four characters of the date, e.g. "1999-05-19T00:00:00Z" gives 1999; an
            // absent or odd date gives null.
            val year = row.field("date")?.take(4)?.toIntOrNull()
            // A work listed under two classes keeps the kind of its first row, while its year
            // falls to the earliest seen, e.g. 2003 then 2001 leaves 2001.
            if (id !in kindOfWork) { kindOfWork[id] = kind; minYear[id] = year; order.add(id) }
            else if (year != null && (minYear[id] ?: Int.MAX_VALUE) > year) minYear[id] = year
        }
        // Labels are fetched separately, fifty ids per request, with one retry.
        val fetched = HashMap<String, JSONObject>()
        // Label lookups take fifty ids per request; only labels are asked for, in six languages.
        for (batch in order.chunked(50)) {
            val params = mapOf("action" to "wbgetentities", "ids" to batch.joinToString("|"), "props" to "labels", "languages" to "fr|en|de|es|it|pt")
            val entities = wiki(params)?.optJSONObject("entities")
                ?: run { delay(600); wiki(params)?.optJSONObject("entities") } ?: continue
            // The first entity seen for an id is kept.
            entities.keys().forEach { k -> if (k !in fetched) entities.optJSONObject(k)?.let { fetched[k] = it } }
        }
        // Works with no labels are dropped. The set merges identical labels across languages.
        // sortedByDescending places works without a year last and, being stable, keeps first-seen
        // order among equal years.
        return order.mapNotNull { id ->
            val labels = fetched[id]?.optJSONObject("labels") ?: return@mapNotNull null
            val titles = buildSet { labels.keys().forEach { labels.optJSONObject(it)?.str("value")?.let(::add) } }
            if (titles.isEmpty()) null else Work(titles.toList(), minYear[id], kindOfWork.getValue(id))
        }.sortedByDescending { it.year }
    }

    /**
     * Reads the "value" string of a SPARQL JSON binding; a missing binding gives null.
     */
    private fun JSONObject.field(name: String): String? = optJSONObject(name)?.str("value")

    // Portraits already looked up, absent ones included.
    private val people = HashMap<String, String?>()
    /**
     * Guards people; each access takes the lock briefly and none is held across network calls.
     */
    private val peopleMutex = Mutex()

    /** A Wikipedia portrait of [name], looked up together with the other names of [among];
     *  null when there is none. */
    suspend fun photo(name: String, among: List<String>): String? {
        // A cached entry answers at once, including a cached null meaning no portrait.
        peopleMutex.withLock { if (name in people) return people[name] }
        // Only names of among that have no entry yet are fetched; name itself is looked up only if
        // it is in among.
        val fresh = peopleMutex.withLock { among.filter { it !in people } }
        // Any failure gives an empty map, so every fresh name is then remembered as having no
        // portrait.
        val found = runCatching { photosOf(fresh) }.getOrDefault(emptyMap())
        // Entries written meanwhile by another caller are kept rather than overwritten.
        peopleMutex.withLock { fresh.forEach { n -> if (n !in people) people[n] = found[n] } }
        return peopleMutex.withLock { people[name] }
    }

    /**
     * Returns portraits only for names found; names without one are simply absent from the map.
     */
    private suspend fun photosOf(names: List<String>): Map<String, String> {
        // English pages first, then French ones for the names still without a picture.
        val found = HashMap<String, String>()
        for ((lang, roles) in listOf("en" to listOf("actor", "actress"), "fr" to listOf("acteur", "actrice"))) {
            val todo = names.filter { it !in found }
            if (todo.isEmpty()) break
            // Sixteen names per request; each name is asked under three titles, so a request
            // carries 48 titles.
            for (batch in todo.chunked(16)) found += wikipediaPhotos(lang, batch, roles)
        }
        return found
    }

    // Each name is asked with every role in parentheses, then bare.
    private suspend fun wikipediaPhotos(lang: String, names: List<String>, roles: List<String>): Map<String, String> {
        // E.g. "A B" with the English roles asks "A B (actor)", "A B (actress)" and "A B", in that
        // order.
        val asked = names.flatMap { n -> roles.map { "$n ($it)" } + n }
        val url = "https://$lang.wikipedia.org/w/api.php".toHttpUrl().newBuilder()
            .addQueryParameter("action", "query")
            .addQueryParameter("format", "json")
            .addQueryParameter("formatversion", "2")
            .addQueryParameter("redirects", "1")
            .addQueryParameter("prop", "pageimages|pageprops")
            .addQueryParameter("ppprop", "disambiguation")
            .addQueryParameter("piprop", "thumbnail")
            .addQueryParameter("pithumbsize", "300")
            .addQueryParameter("titles", asked.joinToString("|")).build()
        // A failed request returns an empty map, so those names get no portrait in this language.
        val query = get(url)?.optJSONObject("query") ?: return emptyMap()
        // Title normalizations and redirects, followed by resolve.
        val via = HashMap<String, String>()
        for (key in listOf("normalized", "redirects"))
            // Maps every normalized or redirected title to its target, so resolve can follow
            // chains.
            query.optJSONArray(key).objects().forEach { r -> r.str("from")?.let { a -> r.str("to")?.let { via[a] = it } } }
        // Disambiguation pages carry no portrait.
        val images = HashMap<String, String>()
        query.optJSONArray("pages").objects().forEach { page ->
            if (page.has("pageprops")) return@forEach
            val title = page.str("title") ?: return@forEach
            val thumb = page.optJSONObject("thumbnail")?.str("source")
            if (thumb != null) images[title] = thumb
        }
        // A name takes the image of the first asked title that resolves to one, in role order
        // before the bare name.
        return names.mapNotNull { n ->
            (roles.map { "$n ($it)" } + n).firstNotNullOfOrNull { resolve(images, via, it) }?.let { n to it }
        }.toMap()
    }

    /**
     * Follows up to three hops, e.g. a normalized title, then a redirect to a page; after the last
     * hop the image is read whatever the title.
     */
    private fun resolve(images: Map<String, String>, via: Map<String, String>, n: String): String? {
        var t = n
        repeat(3) { via[t]?.let { t = it } }
        return images[t]
    }

    /**
     * Resolves a work to a single Wikidata entity and reads its titles, trailers, runtime, French
     * summary, rating and cast portraits from it; any missing step gives an empty Info.
     */
    internal suspend fun wikidata(title: String, year: String?, kind: Kind): Info {
        // A kind with no class list gives an empty result with no request.
        val classIds = classes[kind] ?: return Info()
        // haswbstatement limits the text search to items whose P31 is one of the kind's classes.
        val classFilter = "haswbstatement:" + classIds.joinToString("|") { "P31=$it" }
        // Up to five hits are asked for without snippets; the hit titles are the entity ids used
        // below.
        val q = wiki(mapOf("action" to "query", "list" to "search", "srsearch" to "$title $classFilter", "srlimit" to "5", "srprop" to "")) ?: return Info()
        val initial = q.optJSONObject("query")?.optJSONArray("search").objects().mapNotNull { o -> o.str("title") }
        if (initial.isEmpty()) return Info()
        // Labels are fetched in all TITLE_LANGUAGES so altTitles can be filled.
        val ent = entities(initial, TITLE_LANGUAGES) ?: return Info()
        // Keeps the search ranking and drops ids that returned no entity.
        val found = initial.mapNotNull { ent[it] }
        // Among a few plausible Q-ids (saga, remakes share the name), prefer one whose release year is
        // within a year of the one asked.
        val wanted = year?.take(4)?.toIntOrNull()
        // With 1999 asked and candidates from 2019 and 1998, the second is chosen; with no year or
        // no close match, the top hit wins.
        val e = found.firstOrNull { c -> wanted != null && years(c).any { abs(it - wanted) <= 1 } }
            ?: found.firstOrNull() ?: return Info()
        val labels = e.optJSONObject("labels")
        val titles = ArrayList<String>()
        // French then English label form the first titles, without duplicates.
        for (l in listOf("fr", "en")) labels?.optJSONObject(l)?.str("value")?.let { if (it !in titles) titles.add(it) }
        val altTitles = ArrayList<String>()
        for (l in TITLE_LANGUAGES.split("|")) labels?.optJSONObject(l)?.str("value")?.let { if (it !in altTitles) altTitles.add(it) }
        // Title claims (P1476) are appended after the labels, skipping any already present.
        e.claims("P1476").mapNotNull { (it.value as? JSONObject)?.str("text") }.forEach { if (it !in titles) titles.add(it) }
        // The French summary is fetched only when a frwiki sitelink exists.
        val plotFR = e.optJSONObject("sitelinks")?.optJSONObject("frwiki")?.str("title")?.let { frenchSummary(it) }
        val trailers = trailers(e)
        val duration = e.claims("P2047").firstNotNullOfOrNull { it.value as? JSONObject }
        // The first duration claim gives minutes; an amount whose unit ends with that id is
        // divided by 60 and rounded, e.g. 5400 gives 90, and any other unit is taken as is.
        val minutes = duration?.str("amount")?.toDoubleOrNull()?.let { a ->
            Math.round(if (duration.str("unit")?.endsWith("Q11574") == true) a / 60 else a).toInt()
        }
        // Cast portraits straight from Wikidata (P161 cast members -> P18 image).
        val photos = HashMap<String, String>()
        // At most forty cast ids are resolved, in claim order.
        val cast = e.claims("P161").mapNotNull { (it.value as? JSONObject)?.str("id") }.take(40)
        if (cast.isNotEmpty()) entities(cast)?.values?.forEach { person ->
            val img = person.claims("P18").firstOrNull()?.value as? String ?: return@forEach
            // Special:FilePath needs underscores for spaces; the width parameter asks for a
            // 300-pixel rendition.
            val picture = "https://commons.wikimedia.org/wiki/Special:FilePath/${pathEncode(img.replace(' ', '_'))}?width=300"
            for (l in listOf("fr", "en")) {
                val nm = person.optJSONObject("labels")?.optJSONObject(l)?.str("value") ?: continue
                // The same picture is stored under both the French and English folded names, so
                // lookups match either spelling.
                photos[fold(nm)] = picture
            }
        }
        // The first trailer in the ordering doubles as the single trailer field.
        return Info(titles, altTitles, trailers.firstOrNull(), trailers, minutes, photos, plotFR, reviewScore(e))
    }

    /** Résumé français depuis Wikipédia, ou null si absent/trop court. */
    private suspend fun frenchSummary(page: String): String? =
        get("https://fr.wikipedia.org/api/rest_v1/page/summary/${pathEncode(page)}".toHttpUrl())
            ?.str("extract")?.takeIf { it.length > 60 }

    /** Video ids from P1651: French trailers first, then other trailers, then the other videos. */
    private fun trailers(film: JSONObject): List<String> {
        // Each P1651 claim becomes (id, counts as trailer, is French): a claim counts as a trailer
        // when its P3831 qualifier is absent or includes the listed id, and is French when its
        // P407 qualifier includes the listed id.
        val claims = film.claims("P1651").mapNotNull { claim ->
            val id = claim.value as? String ?: return@mapNotNull null
            val q = claim.optJSONObject("qualifiers")
            fun ids(p: String) = q?.optJSONArray(p).objects().mapNotNull { it.optJSONObject("datavalue")?.optJSONObject("value")?.str("id") }
            Triple(id, ids("P3831").let { it.isEmpty() || "Q622550" in it }, "Q150" in ids("P407"))
        }
        val french = claims.filter { it.second && it.third }.map { it.first }
        val other = claims.filter { it.second && !it.third }.map { it.first }
        val rest = claims.filter { !it.second }.map { it.first }
        // Order is French trailers, other trailers, then remaining videos; distinct keeps each id
        // at its first position.
        return (french + other + rest).distinct()
    }

    /**
     * Time values look like "+1999-05-19T00:00:00Z"; dropping the sign and taking four characters
     * gives 1999. Both P577 and P580 count.
     */
    private fun years(e: JSONObject) = (e.claims("P577") + e.claims("P580"))
        .mapNotNull { (it.value as? JSONObject)?.str("time")?.drop(1)?.take(4)?.toIntOrNull() }

    /**
     * Returns an empty list when the entity has no claims or none for the property.
     */
    private fun JSONObject.claims(p: String): List<JSONObject> = optJSONObject("claims")?.optJSONArray(p).objects()
    /**
     * The claim's main datavalue, a String for string claims or a JSONObject for items, quantities
     * and times.
     */
    private val JSONObject.value: Any? get() = optJSONObject("mainsnak")?.optJSONObject("datavalue")?.opt("value")

    /** First review score (P444) in the order of the accepted sources, on a 0..10 scale. */
    private fun reviewScore(e: JSONObject): Double? {
        // Priority order: the first source with a usable mark wins, whatever the order of the
        // claims.
        val sources = listOf("Q37312", "Q150248", "Q105584")
        val scores = HashMap<String, Double>()
        e.claims("P444").forEach { claim ->
            val raw = claim.value as? String ?: return@forEach
            val by = claim.optJSONObject("qualifiers")?.optJSONArray("P447").objects().firstOrNull()
                ?.optJSONObject("datavalue")?.optJSONObject("value")?.str("id").orEmpty()
            val mark = mark(raw) ?: return@forEach
            // Marks from other sources are ignored; a later claim from the same source overwrites
            // an earlier one.
            if (by in sources) scores[by] = mark
        }
        return sources.firstNotNullOfOrNull(scores::get)
    }

    /** "83/100" ou "83%" -> note sur 10, à une décimale. */
    private fun mark(raw: String): Double? {
        // Comma decimals and spaces are accepted, e.g. "8,3 / 10" becomes "8.3/10", giving 83 / 10
        // = 8.3.
        val s = raw.replace(",", ".").replace(" ", "")
        // "83%" gives 8.3; a value of zero or above 100 gives null.
        if (s.endsWith("%")) return s.dropLast(1).toDoubleOrNull()?.takeIf { it > 0 && it <= 100 }?.let { Math.round(it) / 10.0 }
        val parts = s.split("/"); if (parts.size != 2) return null
        val num = parts[0].toDoubleOrNull() ?: return null
        val den = parts[1].toDoubleOrNull() ?: return null
        // "4/5" gives 80 / 10 = 8.0; a mark above its denominator, a zero or anything else
        // unparsable gives null.
        return if (den > 0 && num > 0 && num <= den) Math.round(num / den * 100) / 10.0 else null
    }

    /**
     * Fifty ids per request. Failed batches are skipped, so the map may be partial; null comes
     * back only when nothing was fetched.
     */
    private suspend fun entities(ids: List<String>, languages: String = "fr|en"): Map<String, JSONObject>? {
        val out = HashMap<String, JSONObject>()
        // Fifty ids per request.
        for (batch in ids.chunked(50)) {
            val ents = wiki(mapOf("action" to "wbgetentities", "ids" to batch.joinToString("|"),
                "props" to "labels|claims|sitelinks", "languages" to languages))
                ?.optJSONObject("entities") ?: continue
            ents.keys().forEach { ents.optJSONObject(it)?.let { e -> out[it] = e } }
        }
        return out.ifEmpty { null }
    }

    /**
     * Every Wikidata API call adds format=json to the given parameters.
     */
    private suspend fun wiki(params: Map<String, String>): JSONObject? {
        val url = "https://www.wikidata.org/w/api.php".toHttpUrl().newBuilder().apply {
            (params + ("format" to "json")).forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        return get(url)
    }

    /** Note d'une série sur TVMaze et portraits de son casting, indexés par nom replié. */
    internal suspend fun tvmaze(title: String): Pair<Map<String, String>, Double?> {
        // singlesearch returns one best-matching show with its cast embedded; a failed request
        // yields no photos and a null rating.
        val url = "https://api.tvmaze.com/singlesearch/shows".toHttpUrl().newBuilder()
            .addQueryParameter("q", title).addQueryParameter("embed", "cast").build()
        val show = get(url)
        // An average of zero or a missing one becomes null.
        val rating = show?.optJSONObject("rating")?.let { it.optDouble("average", 0.0).takeIf { r -> r > 0 } }
        val photos = HashMap<String, String>()
        show?.optJSONObject("_embedded")?.optJSONArray("cast").objects().forEach { credit ->
            val person = credit.optJSONObject("person") ?: return@forEach
            val name = person.str("name") ?: return@forEach
            person.optJSONObject("image")?.str("medium")?.let { photos[fold(name)] = it }
        }
        return photos to rating
    }

    /** Percent-encode for a URL path, with the punctuation Wikipedia page titles keep legible. */
    private fun pathEncode(s: String) = URLEncoder.encode(s, "UTF-8")
        .replace("+", "%20").replace("%28", "(").replace("%29", ")")
        .replace("%2C", ",").replace("%27", "'").replace("%3A", ":")

    /**
     * Sent as the User-Agent on every request made through http.
     */
    private const val AGENT = "Playmore Android (https://media-app.example)"
    /**
     * Languages for work labels; their order sets the order of altTitles.
     */
    private const val TITLE_LANGUAGES = "fr|en|de|es|it|pt|el|nl|pl|tr|ro|hu|ru"

    /**
     * Derived from the shared client so it keeps that client's other settings, but created lazily
     * on first request.
     */
    internal val http: OkHttpClient by lazy {
        Net.client.newBuilder()
            // The shared client's own interceptors are dropped for these public APIs.
            .apply { interceptors().clear() }
            // Identifies the app to the services queried.
            .addInterceptor { it.proceed(it.request().newBuilder().header("User-Agent", AGENT).build()) }
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    }

    /**
     * Runs on the IO dispatcher. A network error, timeout, non-2xx status or body that is not a
     * JSON object all give null, so callers only test for null.
     */
    private suspend fun get(url: HttpUrl, timeoutSeconds: Long = 15): JSONObject? =
        withContext(Dispatchers.IO) {
            runCatching {
                val call = http.newCall(Request.Builder().url(url).build())
                // The call timeout bounds the whole call, from connecting to reading the body;
                // filmography raises it to 30 seconds.
                call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
                call.execute().use { response ->
                    if (response.isSuccessful) response.body?.string()?.let { JSONObject(it) } else null
                }
            }.getOrNull()
        }

    /**
     * A missing key, JSON null and an empty string all read as null, so callers never see "".
     */
    private fun JSONObject.str(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

    /** Wikidata classes (P31) that count as a film or a series. */
    private val classes = mapOf(
        Kind.MOVIE to listOf("Q11424", "Q202866", "Q24869", "Q506240"),
        Kind.SERIES to listOf("Q5398426", "Q581714", "Q1259759", "Q117467246", "Q63952888"))
}

/** Pour chaque œuvre, le premier média disponible dans le catalogue,
 *  une seule fois par groupe de versions. */
fun Catalog.available(works: List<Metadata.Work>): List<Media> {
    val out = mutableListOf<Media>()
    val seenKeys = mutableSetOf<String>()
    for (w in works) {
        val candidates = buildList {
            for (t in w.titles) addAll(versionIndex[Versions.key(t, w.kind)].orEmpty())
        }.distinctBy { it.key }
        val best = (w.year?.let { Versions.compatible(candidates, it) } ?: candidates).firstOrNull() ?: continue
        if (best.key in seenKeys) continue
        val all = versions(best)
        seenKeys.addAll(all.map { it.key })
        out.add(all.firstOrNull() ?: best)
    }
    return out
}
