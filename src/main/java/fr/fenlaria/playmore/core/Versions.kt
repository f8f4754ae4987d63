/*
 * Turns provider titles and category names into version metadata: a language code, a quality
 * level, variant tags and a grouping key that lets entries of the same work be shown as one.
 * Detection reads upper-cased word sets and anchored regexes, so every function is a pure read of
 * its inputs with no shared mutable state. The key strips trailing tags, accents and punctuation,
 * compatible trims a group by release year, and compare and qualityRank give the orders used to
 * list and pick versions.
 */
package fr.fenlaria.playmore.core

import java.text.Normalizer
import kotlin.math.abs

/**
 * Multi-version display.
 *
 * The panel exposes the same title several times (language, quality, codec).
 *  - The grouping for the browser is done by normalised title ([key]).
 *  - The version LANGUAGE is given by the title prefix:
 *    "FR - Title", "[EN] | Title", "EN: Title"… Titles without a prefix
 *    fall back to the category, otherwise null (original version).
 *  - The quality is detected from the words of the title and category.
 */
object Versions {

    // --- Detection ------------------------------------------------------------------------------------

    // Prefixes like "FR - ", "[EN] | ", "(DE) : ", "EN: "… 2 to 4 letters followed by a separator.
    private val langPrefix = Regex("""^\s*[\[(|]?\s*([A-Za-z]{2,4})\s*[\])|]?\s*[-–—|:•►➾➔➜➤»›]""")
    // Bracketed upper-case code in the category: [FR], [LATAM]
    private val langBracket = Regex("""\[([A-Z]{2,5})\]""")
    // Words read as tags (in title and category).
    private val tagWords = listOf(
        "VOSTFR", "VOST", "MULTI", "VFQ", "VFF", "4K", "UHD", "HEVC", "FHD", "HQ", "LQ", "3D",
    )

    // Words of a text: letters/digits, upper case.
    private fun words(s: String): Set<String> =
        s.uppercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    // Alternative codes mapped to the canonical one.
    private val aliases = mapOf(
        "ENG" to "EN", "UK" to "EN", "US" to "EN", "GB" to "EN", "LAT" to "LATAM", "NF" to "MULTI",
    )
    // Quality tags, left out of the variant tags.
    val qualityTags = setOf("4K", "UHD", "FHD", "HQ", "LQ")

    /** Version LANGUAGE of a title, or null when none is found (original version). */
    fun language(name: String, category: String?): String? {
        // Only a prefix at the very start counts; both cases match through the letter class and
        // are then upper-cased, so "eng - Film" yields ENG, which the alias table turns into EN.
        val inTitle = langPrefix.find(name)?.groupValues?.get(1)?.uppercase()
        if (inTitle != null) return aliases[inTitle] ?: inTitle
        // Otherwise read the category
        if (category != null) {
            // Explicit code "[FR]"
            val c = langBracket.find(category)?.groupValues?.get(1)
            // A bracketed code is taken only in upper case, since langBracket has no IGNORE_CASE;
            // "[fr]" falls through to the word check.
            if (c != null) return aliases[c] ?: c
            // Language named in the category → code.
            val w = words(category)
            // The first match in the map's declaration order wins: a category "Films French
            // Arabic" returns FR, not AR.
            for ((word, code) in catCountry) if (w.contains(word)) return code
            return null
        }
        return null
    }

    // Language names in the category → code, checked in this order.
    private val catCountry = mapOf(
        "FRENCH" to "FR", "FRANCAIS" to "FR", "FRANÇAIS" to "FR",
        "ENGLISH" to "EN",
        "GERMAN" to "DE",
        "SPANISH" to "ES",
        "ITALIAN" to "IT",
        "ARABIC" to "AR",
        "POLISH" to "PL",
        "PORTUGUESE" to "PT",
        "TURKISH" to "TR",
    )

    /** Detected tags in title + category. */
    fun tags(name: String, category: String?): List<String> {
        val all = words("$name ${category ?: ""}")
        return tagWords.filter { all.contains(it) }
    }

    /** Detected quality in title + category. */
    fun quality(name: String, category: String?): String? {
        val all = words("$name ${category ?: ""}")
        return when {
            // Branches are tested from best to worst, so the highest level mentioned wins: "Film
            // 720p 4K" gives 4K.
            all.any { it in setOf("4K", "UHD", "2160", "2160P") } -> "4K"
            all.any { it in setOf("FHD", "FULLHD", "1080", "1080P", "BLURAY", "BDRIP", "BRRIP") } -> "FHD"
            all.any { it in setOf("HD", "HQ", "720", "720P", "HDTV", "HDRIP", "WEBRIP") } -> "HD"
            all.any { it in setOf("SD", "LQ", "576", "576P", "480", "480P", "DVDRIP") } -> "SD"
            else -> null
        }
    }

    /** Detected tags (MULTI, VOSTFR…) to display, without the quality tags. */
    fun variantTags(name: String, category: String?): List<String> =
        tags(name, category).filter { it !in qualityTags }

    /** 4K > FHD > HD > unknown > any other (lower = better). */
    fun qualityRank(q: String?) = when (q) { "4K" -> 0; "FHD" -> 1; "HD" -> 2; null -> 3; else -> 4 }
    /**
     * Only FHD and null are renamed; any other code, such as 4K or HD, is shown as it stands.
     */
    fun qualityName(q: String?) = when (q) { "FHD" -> "Full HD"; null -> "Standard"; else -> q }

    /** Grouping key of a title: kind + normalised title. */
    fun key(title: String, kind: Kind): String {
        // Example: "Le Café [FR] HQ [1080p]" loses " [FR] HQ [1080p]" in the first pass, becomes
        // "le café", then "le cafe" after accent removal and "lecafe" after filtering, so the key
        // is "${kind.name}|lecafe".
        var s = title
        // The provider appends tags (year, VF/VOSTFR, quality…) after the real title, often in several
        // bracketed layers: "Title [FR] HQ [1080p]", "Title [2005]", "Title (FR) (HD)"…
        // Each pass strips TRAILING tags; repeated three times so layered ones all fall off.
        repeat(3) {
            val prev = s
            val stripped = s.replace(trailing, "")
            // note removes one leftover bracket the tag list does not cover, such as "(PROPER)",
            // so the next pass can reach tags hidden behind it.
            s = stripped.replace(note, "")          // lone trailing bracket
            // If only a bracket remained, as in a title that is just "(Something)", dropping it
            // would empty the key, so the pre-note text is kept.
            if (s.isBlank()) s = stripped
            // return@repeat only ends this pass; the remaining passes see an unchanged string and
            // change nothing more.
            if (s == prev) return@repeat
        }
        s = s.lowercase()
        // NFD splits accented letters into a base letter plus a combining mark, so removing \p{M}
        // turns é into e and ç into c.
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replace(diacritics, "")
        // Keeps letters and digits of any script, so "Spider-Man" and "Spiderman" share a key.
        s = s.filter { it.isLetterOrDigit() }   // drop separators/punctuation
        return "${kind.name}|$s"
    }

    /** Trailing tags removed by normalisation (applied in a loop to stack layered ones). */
    private val trailing = Regex("""(\s*[\[(]?\b(HQ|LQ|SD|HD|FHD|FULLHD|UHD|4K|2160P?|1080P?|720P?|576P?|480P?|BLURAY|BDRIP|BRRIP|DVDRIP|HDRIP|HDTV|WEBRIP|X264|X265|H264|HDR|HEVC|H265|MULTI|MULTISUB|VOSTFR|VOST|VFF|VFQ|VFI|VF|VO|3D|FR|EN|GR|FRENCH|TRUEFRENCH|SUBFRENCH|ENGLISH|GREEK|DUAL|REMUX|WEBDL|WEB-DL|SUB|DUB|DUBBED|SUBBED)\b[\])]?|\s*[\[(](19|20)\d{2}[\])])+\s*$""", RegexOption.IGNORE_CASE)
    /** Any remaining bracketed note at the end (e.g. "[LQ-VOST]", "(PROPER)"). */
    private val note = Regex("""\s*[\[(][^\])]{1,24}[\])]\s*$""")
    /** Accents decomposed to combining marks — stripped from the key (é→e, ç→c). */
    private val diacritics = Regex("\\p{M}+")

    // --- Vetting (mitigates false year matches) ------------------------

    private val year = Regex("""\b(19|20)\d{2}\b""")

    /** Year of a media: field, otherwise read in the title. */
    fun year(m: Media): Int? = (m.year ?: year.find(m.name)?.value)?.take(4)?.toIntOrNull()

    /**
     * Keeps only the coherent candidates.
     * With a target year and a candidate year → keep within ±1; with neither → keep;
     * otherwise keep when the known year belongs to the largest group of candidate years (±1).
     */
    fun compatible(candidates: List<Media>, y: Int?): List<Media> {
        val years = candidates.mapNotNull { year(it) }
        // Size of the largest cluster of years within ±1: years [2005, 2006, 2019] give counts 2,
        // 2, 1, so bestGroup is 2; no years gives 0.
        val bestGroup = years.maxOfOrNull { p -> years.count { abs(it - p) <= 1 } } ?: 0
        fun inTarget(c: Int?) = y != null && c != null && abs(c - y) <= 1
        // A year is in the best group when its own ±1 count equals bestGroup: 2019 counts 1 and is
        // rejected, 2006 counts 2 and is kept.
        fun inBest(c: Int?) = c != null && years.count { abs(it - c) <= 1 } == bestGroup

        return candidates.filter { m ->
            val c = year(m)
            // With target 2006 and an undated candidate, inBest(2006) counts 2005 and 2006, equals
            // 2, so the candidate stays; with no dated candidates both counts are 0, so everything
            // stays.
            when {
                // Both years known: confirms the target year.
                y != null && c != null -> inTarget(c)
                // No year at all: nothing to contradict.
                y == null && c == null -> true
                // Only the target year: it has to fall in the most coherent group.
                y != null -> inBest(y)
                // No target year: stay in the most coherent group, drop the lone false positives.
                else -> inBest(c)
            }
        }
    }

    // --- Ordering --------------------------------------------------------------------------------

    private fun rank(lang: String?) = when (lang) {
        "FR" -> 0; "EN" -> 1; else -> 2
    }

    /** Language sort: FR then EN then others, alphabetical; no language (null) last. */
    fun compare(a: String?, b: String?): Int {
        val ra = rank(a); val rb = rank(b)
        if (ra != rb) return ra - rb
        // Within a rank, codes compare alphabetically; null becomes "~", which sorts after
        // upper-case letters, so it comes last and two nulls are equal.
        return (a ?: "~").compareTo(b ?: "~")
    }

    /** Display labels for the language codes (used as dropdown entries). */
    private val names = mapOf(
        "FR" to "Français", "EN" to "Anglais", "ES" to "Espagnol", "LATAM" to "Espagnol (Amérique latine)",
        "DE" to "Allemand", "IT" to "Italien", "PT" to "Portugais", "BR" to "Portugais (Brésil)",
        "NL" to "Néerlandais", "AR" to "Arabe", "TR" to "Turc", "PL" to "Polonais", "RU" to "Russe",
        "GR" to "Grec", "HU" to "Hongrois", "AL" to "Albanais", "DK" to "Danois", "SC" to "Scandinave",
        "EX" to "Ex-Yougoslavie", "BG" to "Bulgare", "IN" to "Indien", "QC" to "Français (Québec)",
        "VF" to "Français", "MULTI" to "Multilingue",
    )
    fun languageName(code: String?) =
        if (code == null) "Version originale" else (names[code] ?: code)
}
