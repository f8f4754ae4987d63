/*
 * Encrypts the storage export into a backup file and reads one back, using AES-GCM with a key
 * derived from the passphrase by PBKDF2-HMAC-SHA256 at 200,000 iterations. seal puts a fresh
 * random salt and IV in the file header so that open can derive the same key again. open checks
 * the signature, slices salt, IV and ciphertext at fixed offsets and returns the decrypted JSON.
 * Any decryption or parsing failure, including a wrong passphrase, reaches the caller as
 * PlaymoreError with WRONG.
 */
package fr.fenlaria.playmore.core

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** Le fichier de sauvegarde : l'export du stockage, chiffré par la phrase secrète.
 *  Format : signature, sel (16 octets), IV (12 octets), puis le texte chiffré. */
object Backup {
    const val WRONG = "Phrase secrète incorrecte, ou fichier abîmé."
    private val magic = "PMBK1".toByteArray()          // en-tête des sauvegardes

    private fun key(pass: String, salt: ByteArray): SecretKeySpec {
        val spec = PBEKeySpec(pass.toCharArray(), salt, 200_000, 256)
        val k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(k, "AES")
    }

    fun seal(storage: Storage, pass: String): ByteArray {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(pass, salt), GCMParameterSpec(128, iv))
        // The bytes follow the offsets open reads: the 5-byte signature, salt from byte 5, IV from
        // byte 21, then the ciphertext from byte 33 with its 16-byte GCM tag appended.
        return magic + salt + iv + cipher.doFinal(storage.export().toString().toByteArray())
    }

    fun open(file: ByteArray, pass: String): JSONObject {
        // sel + IV + étiquette GCM (16 octets) au minimum après la signature
        if (file.size < magic.size + 44 || !file.copyOfRange(0, magic.size).contentEquals(magic))
            throw PlaymoreError("Ce fichier n'est pas une sauvegarde Playmore.")
        val salt = file.copyOfRange(magic.size, magic.size + 16)
        val iv = file.copyOfRange(magic.size + 16, magic.size + 28)
        val box = file.copyOfRange(magic.size + 28, file.size)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(pass, salt), GCMParameterSpec(128, iv))
            return JSONObject(String(cipher.doFinal(box)))
        } catch (error: Exception) {
            throw PlaymoreError(WRONG)
        }
    }
}
