/*
 * Classifies media tracks, each given as a label and an optional language code, by language. pick
 * scans all tracks and returns the index of the best match for a short code. language sorts one
 * track into French, other or unknown, and a code, when present, outranks the label. Neither
 * function keeps state, so they can be called in any order.
 */
package fr.fenlaria.playmore.core

import java.text.Normalizer

object SubtitlePreference {

    private val words: Map<String, List<String>> = mapOf(
        "fr" to listOf("french", "français", "francais", "fre", "fra", "[fr"),
        "en" to listOf("english", "anglais", "eng", "[en"),
        "es" to listOf("spanish", "espagnol", "español", "spa", "[es"),
        "de" to listOf("german", "allemand", "deutsch", "ger", "deu", "[de"),
        "it" to listOf("italian", "italien", "italiano", "ita", "[it"),
        "pt" to listOf("portuguese", "portugais", "português", "por", "[pt"),
        "ar" to listOf("arabic", "arabe", "ara", "[ar"),
    )

    /**
     * Index de piste préféré pour une langue (code court comme "fr", ou "off"), ou null si aucune
     * piste ne correspond. Une piste est attribuée à la langue si son libellé contient un de ses
     * alias, ou si son code la désigne (égal, préfixe "xx-", ou un alias de la liste) :
     *  - "off"                                → -1
     *  - langue inconnue ou sans correspondance → null
     *  - sinon l'index le plus bas ; les pistes "forcées" sont écartées tant qu'il en reste une
     *    complète.
     */
    fun pick(names: List<Pair<String, String?>>, language: String): Int? {
        if (language == "off") return -1
        // Only these seven lowercase keys are known, so a value such as "FR" or "nl" returns null.
        val aliases = words[language] ?: return null
        // Libellé nommant la langue, ou code correspondant.
        val matches = names.withIndex()
            .filter { (_, name) ->
                val label = name.first.lowercase()
                val code = name.second?.lowercase()
                // An alias matches anywhere in the lowercased label, but must equal the whole
                // code. For example, a track with code "fr-CA" becomes "fr-ca" and matches "fr"
                // through the prefix test.
                aliases.any { label.contains(it) } ||
                        (code != null && (code == language || code.startsWith("$language-") || code in aliases))
            }
        // The first match without "forced" or "forcé" in its label wins. If every match is forced,
        // the first one is used anyway. No match gives null.
        return (matches.firstOrNull { "forced" !in it.value.first.lowercase() && "forcé" !in it.value.first.lowercase() }
            ?: matches.firstOrNull())?.index
    }

    /**
     * Famille linguistique d'une piste : d'après le code s'il est renseigné (ni vide ni "und"),
     * sinon d'après le libellé.
     */
    fun language(name: String, code: String?): Language {
        val c = code?.lowercase()
        // A code of "und" or a blank code is treated like a missing one, and the label decides
        // instead.
        if (c != null && c != "und" && c.isNotBlank()) {
            return if (c == "fr" || c == "fre" || c == "fra" || c.startsWith("fr-")) {
                Language.FRENCH
            } else {
                Language.OTHER
            }
        }
        // Libellé sans accents, pour comparer "français" et "francais".
        val n = name.lowercase().let {
            // NFD splits accented letters into base letter plus mark, and stripping \p{M} removes
            // the mark. So "français" becomes "francais" and is caught by "fran".
            Normalizer.normalize(it, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
        }
        // A bare generic label such as "piste 3" carries no language hint, so it is reported as
        // unknown rather than other.
        if (n.matches(Regex("^piste \\d+$"))) return Language.UNKNOWN
        val french = listOf("fran", "french", "[fr]", "[fre]", "[fra]", "(fr)", " vf", "vff", "vfq", "truefrench")
        return if (french.any { n.contains(it) }) Language.FRENCH else Language.OTHER
    }

    enum class Language { FRENCH, OTHER, UNKNOWN }
}
