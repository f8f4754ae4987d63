/*
 * Finds subtitles for a movie or an episode through a JSON search endpoint and turns a chosen
 * result into a local .srt file. search builds the query, maps each usable result to a Found whose
 * link points at the download host, and orders the results. download fetches that link and passes
 * the bytes to srt, which unpacks a zip and picks the right episode. It then passes them to
 * decode, which turns them into text before they are written to the cache directory. Network and
 * parse failures reach the caller as PlaymoreError with user-facing French messages.
 */
package fr.fenlaria.playmore.core

import android.content.Context
import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Recherche et téléchargement de sous-titres : l'app lance la recherche, télécharge le fichier et
 * l'enregistre dans le cache.
 */
object Subtitles {
    private const val SEARCH = "https://subs-api.example/api/subs.php"

    /**
     * Les liens `url` renvoyés par la recherche sont des chemins relatifs vers le CDN de téléchargement.
     */
    private const val FILES = "https://dl.subdl.com"

    /**
     * id is the relative path from the result and also keys the cache file name; episode is set
     * only for full-season results, so that srt can pick one file out of a season archive.
     */
    class Found(val id: String, val release: String, val link: String, val episode: Int?)

    /** Cherche des sous-titres. Vide si la réponse ne contient aucune liste de sous-titres. */
    suspend fun search(title: String, year: String?, season: Int?, episode: Int?): List<Found> =
        withContext(Dispatchers.IO) {
            val url = SEARCH.toHttpUrl().newBuilder()
                .addQueryParameter("title", title)
                .apply {
                    // TV mode needs both season and episode; if either is missing, the query falls
                    // back to a movie search, where year is optional.
                    if (season != null && episode != null) {
                        addQueryParameter("type", "tv")
                        addQueryParameter("season", season.toString())
                        addQueryParameter("episode", episode.toString())
                    } else {
                        addQueryParameter("type", "movie")
                        if (year != null) addQueryParameter("year", year)
                    }
                }.build()
            val body = try {
                Net.client.newCall(
                    Request.Builder().url(url).header("User-Agent", "Playmore Android").build()
                ).execute().use { response ->
                    if (response.code == 429 || response.code == 503) {
                        throw PlaymoreError("Le service de sous-titres est saturé. Réessayez dans un instant.")
                    }
                    if (!response.isSuccessful) throw PlaymoreError("Le service de sous-titres a répondu ${response.code}.")
                    // A missing body becomes an empty string, which JSONObject rejects, so the
                    // search then returns an empty list rather than failing.
                    response.body?.string().orEmpty()
                }
            } catch (e: PlaymoreError) {
                throw e
            } catch (_: Exception) {
                throw PlaymoreError("Le service de sous-titres est injoignable. Vérifiez votre connexion.")
            }
            /**
             * Malformed JSON, or a response with no subtitles array, yields an empty list instead
             * of an error.
             */
            val list = runCatching { JSONObject(body).optJSONArray("subtitles") }.getOrNull() ?: return@withContext emptyList()
            // Sous-titres d'épisode avant saison entière, HI en dernier ; l'index garde l'ordre d'origine
            // à égalité.
            data class Item(val f: Found, val entireSeason: Boolean, val hi: Boolean)
            val items = (0 until list.length()).mapNotNull { i ->
                val s = list.optJSONObject(i)
                val path = s?.optString("url").orEmpty()
                // Entries that are not objects or have no url are dropped, since url serves as
                // both the id and the download path.
                if (s == null || path.isEmpty()) return@mapNotNull null
                val entireSeason = s.optBoolean("full_season")
                Item(
                    Found(
                        id = path,
                        release = s.optString("release").ifEmpty { "Sous-titres" },
                        link = FILES + path,
                        episode = if (entireSeason) episode else null
                    ),
                    entireSeason,
                    s.optBoolean("hi")
                )
            }
            items
                .withIndex()
                .sortedWith(compareBy({ it.value.entireSeason }, { it.value.hi }, { it.index }))
                .map { it.value.f }
        }

    /** Télécharge le .srt dans le cache. */
    suspend fun download(context: Context, f: Found): File = withContext(Dispatchers.IO) {
        val zip = try {
            Net.client.newCall(
                Request.Builder().url(f.link).header("User-Agent", "Playmore").build()
            ).execute().use { response ->
                // Un 429 signifie que la limite quotidienne de téléchargements est atteinte.
                if (response.code == 429) throw PlaymoreError("Limite de sous-titres atteinte pour aujourd'hui. Réessayez demain.")
                // Any other error status (404, 500...) is a failed download, not a subtitle file.
                if (!response.isSuccessful) throw PlaymoreError("Le service de sous-titres a répondu ${response.code}.")
                // A null body becomes empty bytes, which srt maps to null, so the caller gets the
                // unreadable-file error.
                response.body?.bytes() ?: ByteArray(0)
            }
        } catch (e: PlaymoreError) {
            throw e
        } catch (_: Exception) {
            throw PlaymoreError("Les sous-titres n'ont pas pu être téléchargés. Vérifiez votre connexion.")
        }
        val srt = try { srt(zip, f.episode) } catch (_: IOException) { null }
            ?: throw PlaymoreError("Le fichier de sous-titres est illisible.")
        // Hashing the id gives a stable name, so downloading the same result again overwrites the
        // same cache file; toUInt keeps the number non-negative.
        val file = File(context.cacheDir, "playmore-${f.id.hashCode().toUInt()}.fr.srt")
        file.writeText(decode(srt))
        file
    }

    /** Extrait le .srt d'un zip ; un fichier qui n'est pas un zip est rendu tel quel (null s'il est vide).
     *  Quand le zip est une saison complète (un .srt par épisode), on choisit le fichier de l'épisode
     *  demandé via son marqueur (`e01`, `x01`, `e1`) au lieu du premier. Repli sur le premier si aucun
     *  marqueur ne correspond. */
    @VisibleForTesting
    internal fun srt(zip: ByteArray, episode: Int?): ByteArray? {
        // Only the first two bytes are checked against the zip signature; any other content is
        // treated as a bare subtitle file.
        val isZip = zip.size >= 2 && zip[0].toInt() == 0x50 && zip[1].toInt() == 0x4b
        if (!isZip) return zip.takeIf { it.isNotEmpty() }
        val entries = mutableListOf<Pair<String, ByteArray>>()
        ZipInputStream(zip.inputStream()).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                // Directories and non-.srt entries are skipped; names are compared in lower case,
                // so .SRT also counts.
                if (!entry.isDirectory && entry.name.lowercase().endsWith(".srt")) {
                    entries += entry.name to zis.readBytes()
                }
            }
        }
        if (entries.isEmpty()) return null
        if (episode != null) {
            // For episode 3 the markers are e03, x03 and e3, so an entry named Show.S01E03.srt or
            // Show.1x03.srt matches after lower-casing, while e3 followed by a digit (Show.S01E30.srt)
            // does not; the first match in archive order wins.
            val markers = listOf("e%02d".format(episode), "x%02d".format(episode), "e$episode")
                .map { Regex(Regex.escape(it) + "(?!\\d)") }
            entries.firstOrNull { (name, _) -> markers.any { it.containsMatchIn(name.lowercase()) } }
                ?.let { return it.second }
        }
        // With no episode or no marker match, the first .srt in archive order is used.
        return entries.first().second
    }

    /**
     * On tente un décodage UTF-8 strict ; seul un fichier aux octets invalides en UTF-8 retombe en
     * Windows-1252.
     */
    @VisibleForTesting
    internal fun decode(data: ByteArray): String {
        // Retire un éventuel BOM UTF-8 (EF BB BF) en tête.
        val bytes = if (data.size >= 3 && data[0] == 0xEF.toByte() && data[1] == 0xBB.toByte() && data[2] == 0xBF.toByte()) {
            // Without this step a strict UTF-8 decode would keep the BOM as a U+FEFF character at
            // the start of the text.
            data.copyOfRange(3, data.size)
        } else {
            data
        }
        return try {
            // REPORT makes malformed bytes throw CharacterCodingException instead of being
            // replaced, and that exception is what triggers the Windows-1252 fallback.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            String(bytes, Charset.forName("windows-1252"))
        }
    }
}
