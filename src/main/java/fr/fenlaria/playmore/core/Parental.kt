/*
 * Provides parental-control helpers. hash and valid handle the four-digit code, and childFriendly
 * and looksAdult classify content names. Both classifiers first fold the name, so accents and case
 * do not matter, and then compare words or substrings.
 */
package fr.fenlaria.playmore.core

import java.security.MessageDigest
import java.text.Normalizer

/**
 * Parental controls: hashing and checking the 4-digit code, and telling children's and adult content apart by name.
 */
object Parental {

    /** SHA-256 of the code behind a fixed prefix, as lowercase hex. */
    fun hash(code: String): String {
        // For code "1234" the hashed text is "pm.parental.1234".
        val digest = MessageDigest.getInstance("SHA-256").digest("pm.parental.$code".toByteArray(Charsets.UTF_8))
        // "%02x" prints each byte, negative ones included, as two hex digits, so the result is
        // always 64 characters.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    /** Exactly four digits. */
    fun valid(code: String): Boolean = code.length == 4 && code.all { it.isDigit() }

    // Whole words that mark a name as children's content.
    private val kids: Set<String> = setOf(
        "enfant", "enfants", "kids", "kid", "jeunesse", "junior", "bambin", "bambins",
        "dessin", "dessins", "animation", "animations", "anime", "animes", "cartoon", "cartoons",
        "famille", "familiale", "family", "ado", "ados", "adolescent", "adolescents", "teen", "teens",
        "disney", "pixar", "manga", "mangas",
    )

    // Strips diacritics and lowercases.
    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    /** True when any word of the name is one of the children's words. */
    fun childFriendly(name: String): Boolean {
        val folded = fold(name)
        // Splitting on every non-letter means "Dessins-Animés" gives "dessins" and "animes", and
        // the name counts as children's content.
        return folded.split(Regex("[^\\p{L}]+")).any { it in kids }
    }

    /** True when the name contains an adult marker, or has x, 18 or xxx as a whole word. */
    fun looksAdult(name: String): Boolean {
        val folded = fold(name)
        // These are substring tests on the folded name, so a marker inside a longer word also
        // counts. "18+" is checked here because the split below drops the "+".
        if (listOf("xxx", "porn", "adult", "erotic", "sexy", "18+", "hentai").any { folded.contains(it) }) return true
        // Here the name is split on anything that is not a letter or digit, so "Films 18 ans"
        // yields the word "18" and returns true.
        return folded.split(Regex("[^\\p{L}\\p{N}]+")).any { it == "x" || it == "18" || it == "xxx" }
    }
}
