/*
 * Derives an account's storage name and encryption key from email and password, and seals or opens
 * its JSON content as an AES-GCM blob stored through Api. signIn computes the deterministic record
 * name, fetches the blob and checks its four-byte marker. It then rederives the scrypt key from
 * the stored salt and decrypts. The returned Credentials feed load and save, which reuse that key
 * and salt without rederiving. seal and open share one layout: marker, 16-byte salt, 12-byte
 * nonce, then ciphertext with its 128-bit tag. The remaining helpers read and extend the "sources"
 * array of the decrypted content.
 */
package fr.fenlaria.playmore.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import kotlin.io.readBytes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.bouncycastle.crypto.generators.SCrypt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chiffrement du compte (AES-GCM + scrypt).
 *  - nom = sha256("playmore.id2|" + email) -> PBKDF2(mdp, 200 000, sel = ce hash, sha256) -> sha256 ->
 *    "account2-" + hex64, déterministe pour un couple email+mdp.
 *  - contenu = [PMV3][sel scrypt 16 octets (N=32768,r=8,p=3)][nonce 12][données + tag GCM]
 */
object Vault {
    /**
     * Written by seal and the only marker signIn accepts; open itself skips the first 20 bytes
     * without checking them.
     */
    private val MARKER = "PMV3".toByteArray()
    /**
     * Recognised only so that signIn can reject such blobs with the old-format message.
     */
    private val MARKER2 = "PMV2".toByteArray()

    fun normalize(s: String): String = s.trim().lowercase()

    fun isEmail(s: String): Boolean {
        val t = normalize(s)
        return Regex("^[^@\\s]+@[^@\\s]+\\.[a-z]{2,}$").matches(t)
    }

    private fun sha(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest gives 64 characters.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private fun pbkdf2(pass: String, salt: ByteArray): ByteArray {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // 256 bits are requested, so encoded returns 32 bytes.
        val spec = PBEKeySpec(pass.toCharArray(), salt, 200_000, 256)
        return f.generateSecret(spec).encoded
    }

    fun recordName(email: String, pass: String): String {
        // The email hash acts as the PBKDF2 salt, so the name depends on both email and password;
        // a wrong password gives another name, which Api.get may not find, making signIn return
        // null rather than throw.
        val seed = sha("playmore.id2|${normalize(email)}".toByteArray())
        val key = pbkdf2(pass, seed)
        val digest = sha(key)
        return "account2-${hex(digest)}"
    }

    /**
     * Returns 32 bytes, an AES-256 key; the same password and salt always give the same key.
     */
    internal fun scrypt(pass: String, salt: ByteArray): ByteArray =
        SCrypt.generate(pass.toByteArray(Charsets.UTF_8), salt, 32768, 8, 3, 32)

    /** Compte vide (nouvel utilisateur). */
    suspend fun fresh(email: String, pass: String): Credentials = withContext(Dispatchers.Default) {
        // A new random salt per account; seal writes it into every blob so that signIn can
        // rederive the key.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        Credentials(normalize(email), recordName(email, pass), scrypt(pass, salt), salt)
    }

    // ── scellage/ouverture ─────────────────────────────────────────────────
    internal fun seal(data: JSONObject, c: Credentials): ByteArray {
        // A new nonce on every call, since the key stays the same across saves.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(c.key, "AES"), GCMParameterSpec(128, nonce))
        // Header is 4 + 16 + 12 bytes, followed by the ciphertext with the 16-byte tag that
        // doFinal appends.
        return MARKER + c.salt + nonce + cipher.doFinal(data.toString().toByteArray())
    }

    private fun open(bytes: ByteArray, key: ByteArray): JSONObject {
        // Drops marker and salt, so box starts with the nonce.
        val box = bytes.copyOfRange(4 + 16, bytes.size)     // [PMV3][salt 16]
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, box.copyOfRange(0, 12)))
            // Decrypts everything after the nonce; a wrong key or altered data fails the tag check
            // and throws.
            var plain = cipher.doFinal(box, 12, box.size - 12)
            // "PMZ1" + DEFLATE brut
            if (plain.size > 4 && String(plain, 0, 4) == "PMZ1") {
                val inflater = Inflater(true)   // true = nowrap (deflate brut)
                plain = try {
                    InflaterInputStream(plain.inputStream(4, plain.size - 4), inflater).use { it.readBytes() }
                } finally { inflater.end() }
            }
            return JSONObject(String(plain))
        } catch (e: Exception) { throw PlaymoreError(WRONG) }
    }

    /** Charge le compte ; null si inconnu. Retourne aussi les identifiants pour la suite. */
    suspend fun signIn(email: String, pass: String): Pair<Credentials, JSONObject>? {
        val record = withContext(Dispatchers.Default) { recordName(email, pass) }
        val bytes = Api.get(record) ?: return null
        // Short blobs and unknown markers are rejected before the costly scrypt derivation.
        if (bytes.size < 36 || (!bytes.copyOfRange(0, 4).contentEquals(MARKER) &&
                !bytes.copyOfRange(0, 4).contentEquals(MARKER2))) {
            throw PlaymoreError("Ce compte est dans un ancien format. Ouvrez-le d'abord sur iPhone.")
        }
        if (bytes.copyOfRange(0, 4).contentEquals(MARKER2))
            throw PlaymoreError("Ce compte est dans un ancien format. Ouvrez-le d'abord sur iPhone.")
        // The salt sits right after the marker, bytes 4 to 19.
        val salt = bytes.copyOfRange(4, 20)
        val key = withContext(Dispatchers.Default) { scrypt(pass, salt) }
        val data = open(bytes, key)
        // Credentials keep the derived key so that later load and save calls skip scrypt.
        return Pair(Credentials(normalize(email), record, key, salt), data)
    }

    /** Recharge le contenu du compte ; null si inconnu. */
    suspend fun load(c: Credentials): JSONObject? {
        // Unlike signIn, no marker or length check is made; open decrypts with the key already
        // held.
        val bytes = Api.get(c.record) ?: return null
        return open(bytes, c.key)
    }

    /** Enregistre [data] dans le compte. */
    suspend fun save(c: Credentials, data: JSONObject) {
        val blob = withContext(Dispatchers.Default) { seal(data, c) }
        Api.put(c.record, blob)
    }

    // ── helpers de compte ──────────────────────────────────────────────────
    /**
     * La playlist active de ce compte : celle dont l'id vaut "activeSourceId",
     * sinon la première de la liste.
     */
    fun sourceOf(data: JSONObject): Source? {
        val arr = data.optJSONArray("sources") ?: return null
        val activeId = data.optString("activeSourceId")
        var match: JSONObject? = null
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            // The first entry is the fallback; any later entry whose id equals activeId replaces
            // it, so with duplicate ids the last match wins.
            if (match == null || s.optString("id") == activeId) match = s
        }
        val s = match ?: return null
        // Any other type value, including a missing one, is treated as M3U.
        val type = if (s.optString("type") == "xtream") SourceType.XTREAM else SourceType.M3U
        return Source(s.optString("name", "Playlist"), type, s.optString("url"),
            s.optString("username"), s.optString("password"))
    }

    /** Id de la playlist [s] dans le contenu [data] (null si absente ou sans id). */
    fun sourceIdOf(data: JSONObject, s: Source): String? {
        val arr = data.optJSONArray("sources") ?: return null
        for (i in 0 until arr.length()) {
            val x = arr.getJSONObject(i)
            // A source is identified by url plus username, the same rule withSource uses.
            if (x.optString("url") == s.url && x.optString("username") == s.username) {
                return x.optString("id").takeIf { it.isNotEmpty() }
            }
        }
        return null
    }

    /** Ajoute [s] à la liste `sources` de [data] s'il manque, et le rend actif si aucun ne l'est. */
    fun withSource(data: JSONObject, s: Source): JSONObject {
        val arr = data.optJSONArray("sources") ?: JSONArray()
        val typ = if (s.type == SourceType.XTREAM) "xtream" else "m3u"
        var exists = false
        for (i in 0 until arr.length()) {
            val x = arr.getJSONObject(i)
            if (x.optString("url") == s.url && x.optString("username") == s.username) { exists = true; break }
        }
        if (!exists) {
            // id stable, déterministe sur url+username.
            val id = UUID.nameUUIDFromBytes("${s.url}|${s.username}".toByteArray()).toString().uppercase()
            arr.put(JSONObject().put("id", id).put("name", s.name).put("type", typ)
                .put("url", s.url).put("username", s.username).put("password", s.password)
                .put("createdAt", System.currentTimeMillis() / 1000.0 - 978_307_200.0))
            data.put("sources", arr)
            // Set only when absent, so an existing active choice is kept; the new entry is the
            // last one in arr.
            if (!data.has("activeSourceId")) data.put("activeSourceId",
                arr.getJSONObject(arr.length() - 1).optString("id"))
        }
        // data is changed in place and also returned.
        return data
    }

    /**
     * Used by open for every decryption or parsing failure.
     */
    const val WRONG = "Mot de passe incorrect."
}
