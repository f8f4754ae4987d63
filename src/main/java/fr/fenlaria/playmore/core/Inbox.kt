/*
 * Receives a playlist sent from another device through a relay. start reserves a random
 * eight-symbol code and registers the public half of a fresh key pair, and Session.await then
 * polls the relay with that code until the sealed box arrives and opens it with the private key.
 * The code and key pair live only in the Session that start returns, so that same Session must be
 * awaited, and a new start means a new code and key. Every request goes through the shared client
 * and the api helper, and failures reach the caller as PlaymoreError carrying a user-facing
 * message.
 */
package fr.fenlaria.playmore.core

import java.io.IOException
import java.security.KeyPair
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.text.Charsets
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Réception d'une playlist envoyée depuis un autre appareil. L'expéditeur chiffre la playlist
 * avec la clé publique de cet appareil, le relais ne voit qu'un paquet opaque (voir [InboxCrypto]).
 *
 * Statuts du relais :
 *  - 201 : code réservé ; 409 : code déjà pris, on en tire un autre ;
 *  - 200 : le paquet, à ouvrir avec la clé privée gardée ici ;
 *  - 404 : code expiré ;
 *  - autre : pas encore de paquet, on réessaie plus tard.
 */
object Inbox {

    /** Les 31 symboles des codes, sans caractères ambigus (I, L, O, 0, 1). */
    const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    const val EXPIRED = "Le code a expiré. Un nouveau code va s'afficher."

    private const val ENDPOINT = "https://relay.example/api/add.php"
    /**
     * Pause between polls. Combined with the 15-second call timeout, one poll round can last up to
     * about 17 seconds.
     */
    private const val POLL_MS = 2_000L
    private const val UNREACHABLE = "Impossible de joindre relay.example. Vérifiez votre connexion."

    // Dérivé du client réseau de l'app, sans ses intercepteurs, avec un délai total de 15 s.
    private val client: OkHttpClient = Net.client.newBuilder()
        .apply { interceptors().clear() }
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Erreur levée quand la playlist reçue ne peut pas être lue. */
    private fun unreadable() =
        PlaymoreError("La playlist reçue est illisible. Réessayez depuis l'ordinateur.")

    /** Une réception en cours : son code et sa paire de clés. */
    class Session internal constructor(val code: String, private val key: KeyPair) {

        /** L'adresse de la page d'envoi pour ce code. */
        val url: String get() = "https://relay.example/add?c=$code"

        /**
         * Interroge le relais toutes les deux secondes jusqu'à recevoir le paquet (200), puis
         * l'ouvre. Échec : code expiré (404) ou paquet illisible.
         */
        suspend fun await(): Playlist {
            // Checked before the first request, so a caller that is already cancelled sends
            // nothing.
            coroutineContext.ensureActive()
            var reply = answer()
            while (true) {
                // A null reply means the request itself failed, and it is treated like any status
                // other than 200 or 404.
                val status = reply?.first
                if (status == 200) {
                    // Réponse attendue : `{ "box": … }`, le paquet chiffré en base64url.
                    val box = reply?.let { runCatching { JSONObject(it.second).opt("box") as? String }.getOrNull() }
                        ?: throw unreadable()
                    // A base64url decoding failure and a failed open both end in the same
                    // unreadable error, so the user sees one message whatever went wrong.
                    return open(runCatching { InboxCrypto.fromBase64Url(box) }.getOrNull() ?: throw unreadable())
                }
                if (status == 404) {
                    throw PlaymoreError(EXPIRED)
                }
                // Autre statut ou panne de transport : on réessaie plus tard.
                delay(POLL_MS)
                // Rechecked after each pause so a cancelled wait stops before issuing another
                // request. The loop has no attempt limit, so apart from cancellation it ends only
                // on a 200, a 404 or an unreadable box.
                coroutineContext.ensureActive()
                reply = answer()
            }
        }

        /** Une interrogation du relais : son code HTTP et sa réponse, ou `null` en cas d'échec. */
        private suspend fun answer(): Pair<Int, String>? = withContext(Dispatchers.IO) {
            // Any exception, including a call that times out after 15 seconds, becomes null. A
            // missing body is read as an empty string, which then fails JSON parsing if the status
            // was 200.
            runCatching {
                client.newCall(
                    Request.Builder()
                        .url(api("take", mapOf("code" to code)))
                        .header("User-Agent", "Playmore")
                        .build(),
                ).execute().use { it.code to (it.body?.string() ?: "") }
            }.getOrNull()
        }

        /**
         * Déchiffre le paquet et lit la playlist qu'il contient. Échec (déchiffrement, JSON,
         * version autre que 1 ou URL absente) : [unreadable].
         */
        private fun open(box: ByteArray): Playlist {
            // Any exception while opening, and a null result, both become the unreadable error.
            val plain = runCatching { InboxCrypto.open(box, code, key.private) }.getOrNull() ?: throw unreadable()
            val json = runCatching { JSONObject(plain.toString(Charsets.UTF_8)) }.getOrNull() ?: throw unreadable()

            /** Le champ s'il est une chaîne, sinon `""`. */
            fun s(key: String): String = json.opt(key) as? String ?: ""

            val version = json.opt("v")
            val url = json.opt("url") as? String
            // The version may be any JSON number equal to 1, so 1 and 1.0 both pass. A missing,
            // empty or non-string url rejects the whole playlist, while the other fields default
            // to empty.
            if (version !is Number || version.toDouble() != 1.0 || url.isNullOrEmpty()) throw unreadable()
            return Playlist(
                type = if (s("type") == "xtream") SourceType.XTREAM else SourceType.M3U,
                name = s("name"),
                url = url,
                username = s("username"),
                password = s("password"),
                epg = s("epg"),
            )
        }
    }

    /**
     * La playlist reçue. Un champ absent arrive vide, sauf l'URL qui est obligatoire.
     */
    class Playlist(
        val type: SourceType,
        val name: String,
        val url: String,
        val username: String,
        val password: String,
        val epg: String,
    )

    /**
     * Réserve un code aléatoire avec une nouvelle paire de clés. 201 : une [Session] ; 409 : code
     * déjà pris, on en tire un autre, cinq essais au plus. Autre statut, panne réseau ou essais
     * épuisés : [PlaymoreError].
     */
    suspend fun start(): Session = withContext(Dispatchers.IO) {
        /**
         * Each attempt draws a new code and a new key pair, so a 409 never reuses either of them.
         */
        repeat(5) {
            val code = randomCode()
            val key = InboxCrypto.newKey()
            val body = JSONObject()
                .put("code", code)
                .put("pub", InboxCrypto.toBase64Url(InboxCrypto.x963(key.public as ECPublicKey)))
                .toString()
            // Only transport failures are caught here. The response body is never read, only the
            // status.
            val status = try {
                client.newCall(Request.Builder()
                    .url(api("open", emptyMap()))
                    .header("User-Agent", "Playmore")
                    .post(body.toRequestBody("application/json".toMediaType()))
                    .build())
                    .execute().use { it.code }
            } catch (_: IOException) {
                throw PlaymoreError(UNREACHABLE)
            }
            // 409 : code déjà pris, nouvel essai.
            when (status) {
                // The Session keeps the key pair whose public half was just sent, which is what
                // lets await open the box later.
                201 -> return@withContext Session(code, key)
                409 -> Unit
                else -> throw PlaymoreError(UNREACHABLE)
            }
        }
        /**
         * Reached only after five 409 replies in a row.
         */
        throw PlaymoreError(UNREACHABLE)
    }

    /**
     * Tire un code de 8 symboles de [ALPHABET] avec SecureRandom. Les octets ≥ 248 (= 8 × 31)
     * sont rejetés pour que chaque symbole soit équiprobable.
     */
    fun randomCode(): String {
        // Bytes are drawn in batches of 16. Since 248 of the 256 values are kept, one batch almost
        // always yields all 8 symbols, and the outer loop draws again only if too many were
        // rejected.
        val rng = SecureRandom()
        val out = StringBuilder()
        while (out.length < 8) {
            val bytes = ByteArray(16).also { rng.nextBytes(it) }
            for (b in bytes) {
                val v = b.toInt() and 0xFF
                // 248 values make exactly 8 full cycles of 31. For example, byte 200 is kept and
                // 200 % 31 = 14 gives 'R', while byte 250 is skipped.
                if (v < 248 && out.length < 8) out.append(ALPHABET[v % 31])
            }
        }
        return out.toString()
    }

    /**
     * L'URL de l'API pour l'action donnée, avec ses paramètres.
     */
    private fun api(action: String, query: Map<String, String>): HttpUrl {
        // Every call uses the same endpoint and differs only in the a parameter ("open" or "take")
        // and any extra parameters, which addQueryParameter encodes.
        val builder = ENDPOINT.toHttpUrl().newBuilder().addQueryParameter("a", action)
        for ((k, v) in query) builder.addQueryParameter(k, v)
        return builder.build()
    }
}
