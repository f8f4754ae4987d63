/*
 * Buckets live entries whose names differ only by quality or language words into ChannelGroup
 * objects, keyed by a normalized name. Each group's main entry is picked from a choice stored as
 * JSON in prefs. prefs must be assigned before group or choose run. group fills versionsById,
 * which versions reads afterwards, and key caches every name it computes in keys.
 */
package fr.fenlaria.playmore.core

import android.content.SharedPreferences
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

/**
 * Regroupe les entrées TV multi-versions :
 *  - regroupe en jetant qualité et marqueurs de langue du nom, mais en
 *    GARDANT les autres mots — c'est ce qui distingue une chaîne d'une
 *    autre, pas sa version ;
 *  - choisit une version (persisté) et permet d'en changer.
 */
object ChannelGroups {
    lateinit var prefs: SharedPreferences

    /** Le nom d'une chaîne ne change jamais, ni ses variantes — on mémorise
     * donc la clé, et les listes de variantes. */
    private val versionsById = HashMap<String, List<LiveItem>>()
    private val keys = HashMap<String, String>()

    /**
     * key drops these words wherever they appear, and label lists them.
     */
    private val qualities = setOf(
        "fhd", "hd", "sd", "uhd", "4k", "8k", "hdr", "hevc", "h265", "h264",
        "raw", "ultra", "50fps", "60fps", "fps",
        "1080p", "720p", "2160p", "backup", "vip", "multi",
        // Fragments de "h 264"/"h 265" écrits en deux mots.
        "h", "265", "264",
        // Suffixes de qualité isolés.
        "plus", "low",
    )
    /**
     * key strips these only at the start or end of a name, never in the middle.
     */
    private val languages = setOf(
        "fr", "france", "french", "en", "uk", "us", "be", "ch", "ca", "qc",
        "de", "es", "it", "pt", "nl", "ar", "tr", "af", "pl",
    )

    /**
     * Any missing or unparsable stored value yields an empty map, so every group falls back to its
     * best-ranked entry.
     */
    private fun chosen(): MutableMap<String, String> = runCatching {
        val o = JSONObject(prefs.getString("pm.channelVersion", "{}")!!)
        buildMap { for (k in o.keys()) put(k, o.getString(k)) }.toMutableMap()
    }.getOrDefault(mutableMapOf())

    fun group(channels: List<LiveItem>): List<ChannelGroup> {
        val buckets = channels.groupBy { key(it.name) }
        val choice = chosen()
        return buckets.map { (k, list) ->
            // Le plus "propre" (FHD d'abord) passe en tête.
            val sorted = list.sortedBy { rank(it.name) }
            if (sorted.size > 1) for (v in sorted) versionsById[v.id] = sorted
            // If the stored id is no longer in the bucket, the first sorted entry is used.
            val main = choice[k]?.let { id -> sorted.find { it.id == id } } ?: sorted.first()
            ChannelGroup(k, main, sorted)
        }
    }

    fun versions(ch: LiveItem): List<LiveItem> = versionsById[ch.id].orEmpty()

    /** Mémorise la version choisie pour cette chaîne (toutes les variantes
     * pointent vers le même groupe, une seule entrée suffit). */
    fun choose(ch: LiveItem) {
        val map = chosen()
        // Keyed by the group key, so picking another variant overwrites the previous choice.
        map[key(ch.name)] = ch.id
        prefs.edit().putString("pm.channelVersion", JSONObject(map).toString()).apply()
    }

    /** Libellé plutôt que le nom brut — sinon plusieurs boutons affichent la
     * même chose et on ne sait plus ce qui change d'une version à l'autre. */
    fun label(ch: LiveItem): String {
        val t = tokens(ch.name)
        val lang = t.find { it in languages }?.let {
            if (it == "france" || it == "french") "FR" else it.uppercase()
        }
        val quality = t.filter { it in qualities }.map {
            // A lone "h" comes from "h 265" or "h 264" written as two words and is shown as
            // "H.264" when the name holds 264, "H.265" otherwise. The bare digits are then dropped.
            if (it == "h") (if ("264" in t) "H.264" else "H.265") else it.uppercase()
        }.filterNot { it == "265" || it == "264" }   // déjà rendus par "H.26x"

        // "FR TF1 HD" gives tokens fr, tf1, hd and the label "FR · HD". With no language or
        // quality word, the raw name is returned.
        return listOfNotNull(lang).plus(quality).ifEmpty { null }?.joinToString(" · ") ?: ch.name
    }

    /** Libellés des versions ; ceux qui se confondent sont numérotés. */
    fun labels(versions: List<LiveItem>): List<String> {
        val base = versions.map { label(it) }
        val seen = HashMap<String, Int>()
        return base.map { b ->
            val n = (seen[b] ?: 0) + 1; seen[b] = n
            // For labels HD, HD, FHD the result is "HD 1", "HD 2", "FHD".
            if (base.count { it == b } > 1) "$b $n" else b
        }
    }

    private fun tokens(name: String): List<String> {
        // NFKD splits accented letters and the mark regex removes the accents, so "Télé" becomes
        // "tele". Dotted codec names are merged before splitting, so the dot does not cut them in
        // two.
        val n = Normalizer.normalize(name, Normalizer.Form.NFKD)
            .replace("\\p{M}+".toRegex(), "").lowercase()
            .replace("h.265", "h265").replace("h.264", "h264")
        return n.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    }

    /**
     * Clé de regroupement = le nom avec qualité et langue retirées, les autres
     * mots conservés.
     *
     * On ne retire que des MOTS entiers, jamais du texte collé.
     */
    fun key(name: String): String = keys[name] ?: run {
        // For "FR | TF1 HD", the tokens fr, tf1, hd become [fr, tf1] here, then the prefix loop
        // below leaves "tf1".
        val t = tokens(name).filterNot { it in qualities }.toMutableList()

        // Préfixes pays de deux lettres.
        while (t.size > 1 && t.first().length == 2 && t.first() in languages) {
            t.removeAt(0)
        }
        // Marqueurs de langue en fin de nom.
        while (t.size > 1 && t.last() in languages) {
            t.removeAt(t.lastIndex)
        }

        // Un nom vidé par le filtrage doit rester quelque chose : il sert de clé.
        val v = if (t.isEmpty()) name.lowercase() else t.joinToString(" ")
        // Once it exceeds 50,000 entries, the whole cache is emptied rather than trimmed.
        if (keys.size > 50_000) keys.clear()   // borne la mémoire du cache
        keys[name] = v
        v
    }

    private fun rank(name: String): Int {
        val t = tokens(name).toSet()
        // The checks run in order, so "FHD 4K" ranks 4, not 0. Plain names rank 1, just behind
        // FHD.
        return when {
            "8k" in t -> 6
            "raw" in t -> 5
            "4k" in t || "uhd" in t || "hdr" in t -> 4
            "sd" in t || "low" in t -> 3
            "h265" in t || "hevc" in t -> 2
            "fhd" in t -> 0
            else -> 1
        }
    }
}
