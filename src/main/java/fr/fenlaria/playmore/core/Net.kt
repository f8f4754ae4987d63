/*
 * Shares one OkHttp client whose interceptor sets each request's User-Agent by host, and offers
 * two suspending GET helpers that run on the IO dispatcher. text returns the whole body, while
 * records streams a JSON array or object of objects and hands each flat member to a callback as a
 * string map. Both throw PlaymoreError on a non-2xx status and close the response through use.
 */
package fr.fenlaria.playmore.core

import android.util.JsonReader
import android.util.JsonToken
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// MARK: Net : client HTTP unique (OkHttp).
// - Chaque host reçoit son User-Agent : Wikimedia impose un agent avec
//   contact ; ailleurs l'agent personnalisé s'il est renseigné, sinon celui
//   de VLC/libVLC.
// - Streaming d'objets : les réponses JSON sont lues en flux, objet par
//   objet, sans jamais matérialiser le document.

object Net {
    const val USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"
    const val WIKIMEDIA_AGENT =
        "Playmore/1.0 (https://project.example; contact@project.example)"

    /**
     * Volatile because OkHttp worker threads read it through the interceptor while other threads
     * may set it.
     */
    @Volatile
    var customAgent: String? = null

    /**
     * A null, empty or blank custom agent falls back to USER_AGENT.
     */
    val agent get() = customAgent?.ifBlank { null } ?: USER_AGENT

    /**
     * Matches the bare domain or any subdomain, so upload.wikimedia.org matches but
     * notwikimedia.org does not; wikipedia.org matches only through its subdomains.
     */
    fun isWikimedia(host: String) =
        host == "wikimedia.org" || host.endsWith(".wikimedia.org") ||
            host == "wikidata.org" || host.endsWith(".wikidata.org") ||
            host.endsWith(".wikipedia.org")

    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val request = chain.request()
            // header, unlike addHeader, replaces any User-Agent already on the request.
            val wantedAgent = if (isWikimedia(request.url.host)) WIKIMEDIA_AGENT else agent
            chain.proceed(
                request.newBuilder()
                    .header("User-Agent", wantedAgent)
                    .build(),
            )
        }
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private fun request(url: String) =
        Request.Builder().url(url).build()

    suspend fun text(url: String): String = withContext(Dispatchers.IO) {
        client.newCall(request(url)).execute().use { response ->
            if (!response.isSuccessful)
                throw PlaymoreError("Le serveur a répondu ${response.code}.")
            response.body?.string().orEmpty()
        }
    }

    suspend fun records(url: String, each: (Map<String, String>) -> Unit) =
        withContext(Dispatchers.IO) {
            client.newCall(request(url)).execute().use { response ->
                if (!response.isSuccessful) throw PlaymoreError("Le serveur a répondu ${response.code}.")
                response.body!!.charStream().buffered().let(::JsonReader).use { rd ->
                    when (rd.peek()) {
                        JsonToken.BEGIN_ARRAY -> {
                            rd.beginArray()
                            // readObject skips and returns null for a non-object element, so it is
                            // dropped and the reader stays aligned.
                            while (rd.hasNext()) readObject(rd)?.let(each)
                            rd.endArray()
                        }
                        JsonToken.BEGIN_OBJECT -> {
                            rd.beginObject()
                            while (rd.hasNext()) {
                                rd.nextName()
                                readObject(rd)?.let(each)
                            }
                            rd.endObject()
                        }
                        else -> rd.skipValue()
                    }
                }
            }
        }

    // Objet plat (valeurs scalaires) ; les éventuels sous-objets sont sautés.
    private fun readObject(rd: JsonReader): Map<String, String>? {
        if (rd.peek() != JsonToken.BEGIN_OBJECT) { rd.skipValue(); return null }
        val out = HashMap<String, String>(24)
        rd.beginObject()
        while (rd.hasNext()) {
            val name = rd.nextName()
            when (rd.peek()) {
                // Numbers are read with nextString, so they arrive as text; arrays, nested objects
                // and nulls are skipped and leave no key in the map.
                JsonToken.STRING, JsonToken.NUMBER -> out[name] = rd.nextString()
                JsonToken.BOOLEAN -> out[name] = rd.nextBoolean().toString()
                else -> rd.skipValue()
            }
        }
        rd.endObject()
        return out
    }
}
