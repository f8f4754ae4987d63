/*
 * Pairs this device with a phone through a relay. An Offer makes a fresh session id and X25519 key
 * pair and shows them as a link. wait polls Api.pair under that id and hands each reply to open.
 * open computes the shared secret, derives an AES key bound to the session id, decrypts the GCM
 * box and parses its JSON into a Payload, which wait turns into Credentials. The Offer passed to
 * wait must be the one whose link was shown, because only its private key can open the reply.
 */
package fr.fenlaria.playmore.core

import android.util.Base64
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.delay
import org.bouncycastle.math.ec.rfc7748.X25519
import org.json.JSONObject

/**
 * Pairs this device with a phone.
 *
 * The offer's link carries a session id and an ephemeral X25519 public key:
 * `playmore://pair?s=<uuid>&k=<base64url 32-byte X25519 public key>`. The phone's reply, fetched from the relay, is
 * its own X25519 public key followed by an AES-GCM box of the account credentials, keyed from the shared secret
 * and the session id.
 */
object Pairing {
    /** A one-shot pairing offer: a session id and an ephemeral X25519 key pair. */
    class Offer {
        /** The session id the reply is fetched under. */
        val id: String
        /**
         * The private scalar, kept so that open can compute the shared secret with the phone's
         * public key.
         */
        internal val secret: ByteArray
        /** The pairing link: `playmore://pair?s=<id>&k=<public key>`, the key in unpadded base64url. */
        val url: String

        init {
            id = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            // A new random key per Offer, so a reply to one offer cannot be opened by another.
            val priv = ByteArray(32).also { X25519.generatePrivateKey(SecureRandom(), it) }
            secret = priv
            val pub = ByteArray(32).also { X25519.scalarMultBase(priv, 0, it, 0) }
            // RFC 4648 base64url on one line, without padding.
            val key = Base64.encodeToString(pub, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            // The id is a lowercase 36-character UUID, so the same string appears in the link and
            // feeds derive.
            url = "playmore://pair?s=$id&k=$key"
        }
    }

    /** What the phone sends: the account name, the record and its key. */
    class Payload(
        val name: String,
        val record: String,
        val key: ByteArray,
        /** Absent for accounts in the old format. */
        val salt: ByteArray?,
    )

    /** Message of the error thrown when the offer lapses without the phone answering. */
    const val EXPIRED = "Le code a expiré. Un nouveau code va s'afficher."

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    // The pairing key: HMAC(HMAC("playmore.pair", shared), sessionId || 0x01).
    private fun derive(shared: ByteArray, id: String): ByteArray {
        // The info bytes are the id's bytes followed by 0x01, so a 36-character id gives 37 bytes.
        val info: ByteArray = id.toByteArray() + byteArrayOf(1)
        // The inner HMAC turns the shared secret into a fixed-label key. The outer one binds that
        // key to the session, and its 32-byte output is used as an AES-256 key.
        return hmac(hmac("playmore.pair".toByteArray(), shared), info)
    }

    /** Decrypts the phone's reply with the shared secret. Throws the same error as an unreadable one. */
    fun open(box: ByteArray, offer: Offer): Payload {
        // Every failure throws this one error, and wait recognises it by the word "illisible" in
        // its message.
        val bad = PlaymoreError("La réponse de l'autre appareil est illisible. Réessayez.")
        // public key(32) + nonce(12) + tag(16), plus at least one byte of ciphertext
        if (box.size <= 60) throw bad
        try {
            val shared = ByteArray(32)
            // A false result from the agreement is treated like any other unreadable reply.
            if (!X25519.calculateAgreement(offer.secret, 0, box, 0, shared, 0)) throw bad
            // What remains is a 12-byte nonce, the ciphertext and a 16-byte tag.
            val ct = box.copyOfRange(32, box.size)

            val aes = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(derive(shared, offer.id), "AES"),
                    GCMParameterSpec(128, ct.copyOfRange(0, 12)),
                )
            }
            // doFinal checks the tag, and a mismatch throws, which the handler below turns into
            // bad.
            val json = JSONObject(String(aes.doFinal(ct, 12, ct.size - 12)))
            val record = json.optString("record")
            val keyB64 = json.optString("key")
            // name may be empty, but record and key are required.
            if (record.isEmpty() || keyB64.isEmpty()) throw bad
            return Payload(
                name = json.optString("name"),
                record = record,
                key = Base64.decode(keyB64, Base64.DEFAULT),
                salt = json.optString("salt").takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.DEFAULT) },
            )
        } catch (e: PlaymoreError) {
            // This keeps bad, with its message, from being caught by the general handler below.
            throw e
        } catch (e: Exception) {
            // Bad base64, malformed JSON and cipher failures all end here as the same error.
            throw bad
        }
    }

    /**
     * Polls the relay every two seconds until the phone answers, then returns the account to open. Gives up after
     * ten minutes. [ready] fires once, after the first poll comes back.
     */
    suspend fun wait(offer: Offer, ready: () -> Unit): Credentials {
        // The deadline is wall-clock time, 600 000 ms after the call.
        val deadline = System.currentTimeMillis() + 10 * 60 * 1000L
        var announced = false
        while (System.currentTimeMillis() < deadline) {
            var failure: PlaymoreError? = null
            var box: ByteArray? = null
            try {
                box = Api.pair(offer.id)
            } catch (e: PlaymoreError) {
                failure = e
            }
            if (box != null) {
                // ready runs on the first poll that returns a box, before the box is opened.
                if (!announced) { announced = true; ready() }
                try {
                    val payload = open(box, offer)
                    val salt = payload.salt
                        ?: throw PlaymoreError("Ce compte est dans un ancien format. Ouvrez-le d'abord sur iPhone, iPad, Mac ou Apple TV.")
                    return Credentials(Vault.normalize(payload.name), payload.record, payload.key, salt)
                } catch (e: PlaymoreError) {
                    failure = e
                }
            }
            // An unreadable or old-format reply is final; any other error is retried.
            failure?.let { e ->
                val msg = e.message ?: ""
                // Errors are matched on their message text, so rewording either message changes
                // which errors end the wait. Relay errors and empty polls go on to the next poll.
                if (msg.contains("illisible") || msg.contains("ancien format")) throw e
            }
            // ready also runs after a first poll that failed or returned nothing, so it fires
            // whatever that poll returned.
            if (!announced) { announced = true; ready() }
            // With 2 s between polls, there are at most about 300 polls before the deadline.
            delay(2000)
        }
        throw PlaymoreError(EXPIRED)
    }
}
