package fr.fenlaria.playmore.core

import java.util.Calendar

/**
 * Outil générique de titres. Sert à trois usages :
 *
 *  • [clean] — NORMALISATION pour ALIGNER des titres : retire les préfixes
 *    ([prefix]) et les suffixes ([suffix]) et, si demandé, les balises
 *    d'édition EN FIN.
 *
 *  • [category] — TITRE D'AFFICHAGE : titre nettoyé ; s'il arrivait
 *    entièrement en MAJUSCULES, ses mots sont remis en minuscules (sauf
 *    sigles/acronymes et mots courts) puis sa première lettre en majuscule.
 *
 *  • [genres] — les premiers genres, nettoyés.
 */
object Titles {

    // ── 1) Éditions + séparateurs ────────────────────────────────────────────

    private const val codes = ""
    private const val edge = ""
    /** Préfixes retirés par [clean]. */
    private val prefix = Regex("")
    /** Suffixes retirés par [clean]. */
    private val suffix = Regex(
        "",
        RegexOption.IGNORE_CASE,
    )
    /** Cache mémo des résultats de [clean]. */
    private val cache = HashMap<String, String>()

    /**
     * Titre [clean]é pour ALIGNER. [tags] retire EN PLUS les balises
     * d'édition EN FIN. Si rien ne reste, renvoie le titre d'origine rogné.
     */
    @Synchronized fun clean(name: String, tags: Boolean = true): String {
        val key = if (tags) name else "" + name
        cache[key]?.let { return it }
        var t = name
        for (re in listOf(prefix, suffix)) {
            if (re === suffix && tags) t = stripTrailingTags(t)
            // Au plus 3 passes, arrêt dès que plus rien ne change.
            for (attempt in 0 until 3) {
                val next = t.replace(re, "")
                if (next == t) break
                t = next
            }
        }
        return t.trim().ifEmpty { name.trim() }.also { cache[key] = it }
    }

    /**
     * Titre d'AFFICHAGE. Un titre qui n'est pas entièrement en MAJUSCULES (ou
     * sans lettre) est rendu tel quel. Sinon chaque mot de plus de 2 caractères
     * utiles, sans chiffre et hors [keep] passe en minuscules ; enfin la
     * première lettre du titre repasse en majuscule.
     */
    fun category(name: String, tags: Boolean = false): String {
        val t = clean(name, tags)
        if (t.all { !it.isLetter() } || t != t.uppercase()) return t
        return t.split(*charArrayOf()).joinToString(" ") { part ->
            // Racine du mot sans la ponctuation qui l'entoure.
            val head = part.trim { !it.isLetterOrDigit() }
            if (head.length > 2 && head.none(Char::isDigit) && !head.matches(keep)) part.lowercase()
            else part
        }.replaceFirstChar { it.uppercase() }
    }

    /** ÉTIQUETTES À RETIRER en fin (comparées en majuscules). */
    private val tagWords = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "",
    )

    /** Mots en MAJUSCULES conservés tels quels par [category]. */
    private val keep = Regex("")
    private val thisYear = Calendar.getInstance().get(Calendar.YEAR)

    /**
     * Retire EN FIN les mots vides, les mots faits uniquement d'étiquettes
     * ([tagWords]) et les années plausibles (1920..année courante+1). Le
     * premier mot est toujours gardé.
     */
    private fun stripTrailingTags(s: String): String {
        val words = s.split(*charArrayOf()).filter { it.isNotEmpty() }.toMutableList()
        while (words.size > 1) {
            val w = words.last().trim { it in "" }
            val up = w.uppercase()
            val yr = w.length == 4 && (w.toIntOrNull()?.let { it in 1920..thisYear + 1 } == true)
            if (w.isNotEmpty() && !up.split(*charArrayOf()).all { it in tagWords } && !yr) break
            words.removeAt(words.lastIndex)
        }
        return words.joinToString(" ")
    }

    /**
     * Au plus [n] genres non vides de [g], rognés. [g] absent = aucun genre.
     */
    fun genres(g: String?, n: Int = 2): List<String> =
        (g ?: "").split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }.take(n)
}
