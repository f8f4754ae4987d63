/*
 * Decrypts end-to-end inbox boxes: each box carries the sender's uncompressed P-256 public key,
 * ECDH with the local private key gives a shared secret, HKDF-SHA256 salted with the exchange code
 * turns it into an AES key, and AES-GCM decrypts the rest. newKey creates the local key pair, and
 * x963 encodes its public half in the same 65-byte form that open reads from a box. The Base64url
 * helpers carry keys and boxes as unpadded text.
 */
package fr.fenlaria.playmore.core

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Chiffrement E2E de la messagerie "envoie-moi une demande" : ECDH P-256,
 * HKDF-SHA256 puis AES-GCM. Le code d'échange sert de sel HKDF. La clé
 * d'encapsulation est codée en X9.63 non compressé (65 octets).
 */
object InboxCrypto {

    /**
     * HKDF info string; both sides must use the same value, because any other value gives a
     * different AES key.
     */
    private const val INFO = "playmore-add-v1"

    /** Nouvelle paire de clés EC (secp256r1). */
    fun newKey(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }.generateKeyPair()

    fun x963(key: ECPublicKey): ByteArray {
        // Writes each coordinate as exactly 32 big-endian bytes: a 33-byte result from toByteArray
        // (a leading sign byte) has its first byte dropped, and a shorter result is left-padded
        // with zeros.
        fun fixed(n: BigInteger): ByteArray {
            val b = n.toByteArray()
            return when {
                b.size == 32 -> b
                b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
                else -> ByteArray(32 - b.size) + b
            }
        }
        return byteArrayOf(0x04) + fixed(key.w.affineX) + fixed(key.w.affineY)
    }

    /** Ouvre `box` avec le code d'échange et ma clé privée. */
    fun open(box: ByteArray, code: String, mine: PrivateKey): ByteArray {
        // Box layout: byte 0 is 0x04, bytes 1–64 hold X and Y, bytes 65–76 hold the 12-byte GCM
        // nonce, and the ciphertext plus its 16-byte tag follows; 65 + 28 counts key, nonce and
        // tag, so at least one ciphertext byte is required.
        require(box.size > 65 + 28 && box[0] == 0x04.toByte())
        // The sender's point uses the local key's curve parameters; a private key that is not EC
        // fails this cast.
        val params = (mine as ECPrivateKey).params
        val point = ECPoint(
            BigInteger(1, box.copyOfRange(1, 33)),
            BigInteger(1, box.copyOfRange(33, 65)),
        )
        val theirPub =
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
        val shared = KeyAgreement.getInstance("ECDH").run {
            init(mine)
            doPhase(theirPub, true)
            generateSecret()
        }
        // With a wrong code the key differs, so doFinal fails the GCM tag check instead of
        // returning data.
        val key = hkdf(
            ikm = shared,
            salt = code.toByteArray(Charsets.UTF_8),
            info = INFO.toByteArray(Charsets.UTF_8),
            length = 32,
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, box.copyOfRange(65, 77)),
        )
        return cipher.doFinal(box, 77, box.size - 77)
    }

    /** HKDF-SHA256 (RFC 5869). */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val prk = Mac.getInstance("HmacSHA256")
            .run { init(SecretKeySpec(salt, "HmacSHA256")); doFinal(ikm) }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        val out = ByteArrayOutputStream()
        var prev = ByteArray(0)
        var i = 1
        // Each block is HMAC(prk, previous block, info, counter); length 32 needs one block, while
        // length 40 makes two blocks (64 bytes) and copyOf trims them to 40.
        while (out.size() < length) {
            mac.update(prev)
            mac.update(info)
            mac.update(i.toByte())
            prev = mac.doFinal()
            out.write(prev)
            i += 1
        }
        return out.toByteArray().copyOf(length)
    }

    fun toBase64Url(b: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /**
     * Trailing '=' is stripped first, so padded and unpadded input both decode.
     */
    fun fromBase64Url(s: String): ByteArray =
        Base64.getUrlDecoder().decode(s.trimEnd('='))
}
