/*
 * Links a TV programme to a match from the swappable scores provider held in `provider`, which
 * every lookup shares. All programme text goes through `words` into one string padded with spaces,
 * where each word of seven or more letters also appears as its six-letter stem. A team counts as
 * named when one of its own keys, and not a key of the other team, appears there as a whole word.
 * `find` tries today's matches near the slot first, then recent past matches of the detected
 * sport. As a last step it sends team labels cut from the title to the provider's search.
 */
package fr.fenlaria.playmore.core

/**
 * Rapprochement entre les programmes TV et les matches du fournisseur de scores.
 */
object Sports {

    /**
     * Fournisseur de données de scores substituable. TheSportsDB par défaut.
     */
    var provider: SportsProvider = TheSportsDBProvider()

    suspend fun today(): List<SportMatch> = provider.today()

    suspend fun pastWeek(): List<SportMatch> = provider.pastWeek()

    /** Vrai si le texte contient une clé propre à [t], absente de [other]. */
    private fun named(t: SportMatch.Team, other: SportMatch.Team, text: String): Boolean {
        // Keys the two teams share are removed, so a common word such as "madrid" (Real Madrid
        // against Atletico Madrid) never confirms either side by itself.
        val distinctive = t.keys - other.keys
        // The spaces around the key only match whole words, so `text` must start and end with a
        // space.
        return distinctive.any { " $it " in text }
    }

    /**
     * Retrouver le match derrière un programme : parmi ceux du jour, puis parmi les matches passés
     * du sport (14 jours) ou de la semaine, enfin par recherche des équipes nommées dans le titre.
     */
    suspend fun find(p: Programme): SportMatch? {
        // Stems let "marseillais" match "marseille", since both give "marsei".
        val text = " " + withStems(words(all(p))).joinToString(" ") + " "
        matchesIn(p, text, today())?.let { return it }
        // Programmes that do not look like sport skip the past lookup but can still be found by
        // search.
        if (!looksLikeSport(p)) return searched(p, text)
        val sport = sport(p)
        // With a known sport it looks back 14 days in that sport, otherwise it takes the
        // provider's past week across all sports.
        val past = if (sport != null) provider.past(14, sport) else pastWeek()
        // Both teams must be named, and the most recent such match wins.
        return past.filter { named(it.home, it.away, text) && named(it.away, it.home, text) }
            .maxByOrNull { it.date }
            ?: searched(p, text)
    }

    /** Dernière étape : chercher les équipes nommées par le programme dans la base. */
    private suspend fun searched(p: Programme, text: String): SportMatch? {
        // `substringAfter` returns the whole title when there is no colon.
        val sub = p.title.substringAfter(':')
        var parts = listOf(sub)
        // Each separator splits every piece made so far, so "A - B / C" gives three labels.
        for (sep in listOf(" | ", " - ", " – ", " — ", " / ", " vs ", " vs. ", " v ", " contre ")) {
            parts = parts.flatMap { s -> s.split(sep) }
        }
        // Labels shorter than three characters are dropped, and at least two must remain to form a
        // pair.
        val labels = parts.map { it.replace("&", "and").trim() }.filter { it.length >= 3 }
        if (labels.size < 2) return null
        val hits = buildList<SportMatch> {
            // Adjacent pairs are tried from the last one backwards, at most three pairs. With five
            // labels, i runs 3, 2, 1, and the loop stops at the first pair whose results name both
            // teams.
            for (i in labels.size - 2 downTo maxOf(0, labels.size - 4)) {
                addAll(provider.search(labels[i], labels[i + 1])
                    .filter { named(it.home, it.away, text) && named(it.away, it.home, text) })
                if (isNotEmpty()) break
            }
        }
        // A match is kept from 14 days before the start up to the end of the slot, and the one
        // nearest the start is returned.
        return hits.filter { it.date > p.start - 14 * 86_400 && it.date < p.stop }
            .minByOrNull { kotlin.math.abs(it.date - p.start) }
    }

    private fun all(p: Programme) = "${p.title} ${p.subtitle ?: ""} ${p.desc}"

    /**
     * Le match nommé par le programme le plus proche de son début (depuis la veille) ; à défaut,
     * un match unique dont une seule équipe est reconnue si le créneau est sport.
     */
    private fun matchesIn(p: Programme, text: String, all: List<SportMatch>): SportMatch? {
        // The window runs from one day before the start up to the end, with the end excluded.
        val fromDay = p.start - 86_400
        val inWindow = all.filter {
            it.date in fromDay..<p.stop &&
                named(it.home, it.away, text) && named(it.away, it.home, text)
        }
        // A match naming both teams wins outright, and the one nearest the start is taken.
        inWindow.minByOrNull { kotlin.math.abs(it.date - p.start) }?.let { return it }
        if (!looksLikeSport(p)) return null
        // Tennis has no team names to check, so it relies on live matches and only returns one
        // when exactly one is left.
        if (isTennis(p)) {
            val live = tennisLive(p, all)
            return live.singleOrNull()
        }
        // The fallback takes the last hour before the start onwards and needs only one team named,
        // so several candidates give null.
        val windowMatches = all.filter {
            it.date in (p.start - 3_600)..<p.stop &&
                (named(it.home, it.away, text) || named(it.away, it.home, text))
        }
        return windowMatches.singleOrNull()
    }

    /** Tennis reconnu au titre, ou à la description si le titre nomme un tournoi ou un tour. */
    fun isTennis(p: Programme): Boolean {
        val fromTitle = words("${p.title} ${p.subtitle ?: ""}")
        if (fromTitle.any { it in setOf("tennis", "atp", "wta", "rolex", "garros", "wimbledon", "challenger") }) {
            return true
        }
        val desc = words(p.desc.take(300))
        if (desc.any { it in setOf("tennis", "atp", "wta") }) {
            // A tennis word in the first 300 characters of the description only counts if the
            // title also names a tournament or a round.
            return fromTitle.any { it in setOf("masters", "open", "tournoi", "finale", "demi", "quart") }
        }
        return false
    }

    /** Matches de tennis en cours qui correspondent au tournoi par la ville. */
    private fun tennisLive(p: Programme, all: List<SportMatch>): List<SportMatch> {
        // Tennis matches are recognised by a league key starting with "tennis/".
        val live = all.filter { it.league.startsWith("tennis/") && it.isLive }
        val words = words(all(p)).toSet()
        // The city is the first word of the venue. A programme word of four letters or more
        // matches it when the city starts with that word's first five letters, or when the word is
        // the city's French name from `cityNames`: "londres" matches "london".
        val byCity = live.filter { m ->
            val city = words(m.place).firstOrNull()
            city != null && city.length >= 3 && words.any { w ->
                w.length >= 4 && (city.startsWith(w.take(5)) || w == cityNames[city])
            }
        }
        // When no city matches, all live tennis matches are kept.
        return byCity.ifEmpty { live }
    }

    /** Clé de sport déduite du titre et du sous-titre du programme. */
    fun sport(p: Programme): String? {
        // Checks run in order, so "nfl" and "football americain" (accents are stripped) are caught
        // before the plain "football" that means soccer.
        val blob = " ${words(p.title + " " + (p.subtitle ?: "")).joinToString(" ")} "
        if (isTennis(p)) return "tennis"
        if (blob.hasAny(listOf("basket", "basketball", "nba", "euroleague", "betclic elite", "cba",
                "ncaa basketball"))) return "basketball"
        if (blob.hasAny(listOf("rugby", "top 14", "pro d2", "champions cup", "six nations"))) return "rugby"
        if (blob.hasAny(listOf("nfl", "football americain"))) return "football"
        if (blob.hasAny(listOf("nhl", "hockey", "khl"))) return "hockey"
        if (blob.hasAny(listOf("football", "foot", "ligue 1", "ligue 2", "liga", "serie a", "bundesliga",
                "premier league", "champions league", "ligue des champions", "europa league", "coupe de france"))) {
            return "soccer"
        }
        return null
    }

    /**
     * The spaces around each entry only match whole words or whole phrases in a blob padded with
     * spaces.
     */
    private fun String.hasAny(list: List<String>) = list.any { " $it " in this }

    fun sportName(key: String) = when (key) {
        "soccer" -> "Football"
        "tennis" -> "Tennis"
        "rugby" -> "Rugby"
        "football" -> "Football américain"
        "basketball" -> "Basket"
        "hockey" -> "Hockey"
        else -> key
    }

    /**
     * Matches proposables pour un programme : tennis en cours d'abord, puis ceux du jour dans le
     * sport, sinon les matches du sport des 7 derniers jours, du plus récent au plus ancien.
     */
    suspend fun choices(p: Programme?): List<SportMatch> {
        val all = today()
        if (p == null) return all
        // Live tennis is only returned when at least one match remains after the city filter.
        if (isTennis(p)) tennisLive(p, all).let { live -> if (live.isNotEmpty()) return live }
        // With no sport detected, all of today's matches are offered.
        val sport = sport(p) ?: return all
        // Sport keys are matched against the leading part of the league key.
        val inSport = all.filter { it.league.startsWith("$sport/") }
        if (inSport.isNotEmpty()) return inSport
        // With nothing today in the sport, the past seven days are returned, newest first.
        return provider.past(7, sport).sortedByDescending { it.date }
    }

    /** Indice « ça ressemble à un sport », d'après le titre et le sous-titre. */
    fun looksLikeSport(p: Programme): Boolean {
        if (isTennis(p)) return true
        val words = " ${words(p.title + " " + (p.subtitle ?: "")).joinToString(" ")} "
        val keys = listOf(" football ", " foot ", " ligue ", " rugby ", " top 14 ", " basket ",
            " nba ", " match ", " champions ", " premier league ", " liga ", " serie a ",
            " bundesliga ", " coupe ", " pro d2 ", " nfl ", " nhl ", " euroleague ", " tennis ",
            " atp ", " wta ")
        // The " / " and " vs " checks run on the raw title, before `words` turns punctuation into
        // spaces.
        return keys.any { it in words } || p.title.contains(" / ") || p.title.contains(" vs ")
    }

    /** Détail d'un match, demandé au fournisseur. */
    suspend fun details(m: SportMatch): SportMatch? = provider.details(m)

    /**
     * Venue city names on the provider's side, mapped to their French forms.
     */
    private val cityNames = mapOf(
        "vienna" to "vienne", "basel" to "bale", "rome" to "rome", "london" to "londres",
        "beijing" to "pekin", "cologne" to "cologne", "brussels" to "bruxelles",
        "antwerp" to "anvers", "moscow" to "moscou",
    )

    /** Mots qui ne distinguent pas un club (sigles, articles, statuts). */
    private val generic = setOf(
        "fc", "ac", "as", "sc", "rc", "cf", "cd", "ss", "us", "ca", "afc", "sv", "vfb", "vfl", "fk",
        "sk", "club", "de", "du", "la", "le", "les", "el", "of", "the", "and", "et", "stade", "olympique",
        "sporting", "united", "city", "real", "athletic", "football", "rugby", "union", "association",
        "racing", "calcio", "town", "county", "hotspur", "saint", "st", "olympic", "new", "los", "las",
        "san", "santa", "red", "bull", "nord", "sud",
    )

    /** Sigles / appellations reconnus à l'antenne pour les plus grands clubs. */
    private val aliases = mapOf(
        "paris saint germain" to listOf("psg", "paris sg"),
        "marseille" to listOf("om"),
        "lyon" to listOf("ol"),
        "barcelona" to listOf("barca", "barcelone"),
        "bayern munich" to listOf("bayern"),
        "internazionale" to listOf("inter"),
        "manchester united" to listOf("man utd", "manchester united"),
        "manchester city" to listOf("man city", "manchester city"),
        "atletico madrid" to listOf("atletico"),
        "real madrid" to listOf("real madrid"),
    )

    /** Racines approchées : préfixe de 6 ajouté pour les mots >= 7 lettres. */
    fun withStems(w: List<String>): List<String> = w + w.filter { it.length >= 7 }.map { it.take(6) }

    /**
     * Builds the key set used by `named` from all of a team's names.
     */
    fun keys(names: List<String>): Set<String> {
        val keys = mutableSetOf<String>()
        for (n in names) {
            val w = words(n)
            val key = w.joinToString(" ")
            // Example: "Paris Saint-Germain" gives "paris saint germain".
            if (w.size > 1) keys += key     // nom complet, jamais un mot seul
            // This is a substring test on the joined name: "olympique de marseille" contains
            // "marseille", so "om" is added.
            aliases.forEach { (club, ss) -> if (club in key) keys += ss }
            // The same name also adds "paris", "germain" and its stem "germai", while "saint" is
            // dropped as generic.
            keys += withStems(w)
                .filter { it.length >= 3 && it !in generic }
        }
        return keys
    }

    /**
     * After NFD decomposition, accents are separate combining marks, and this pattern removes
     * them.
     */
    private val marks = Regex("\\p{Mn}+")

    /**
     * Any run of characters that are neither letters nor digits splits words.
     */
    private val separators = Regex("[^\\p{L}\\p{N}]+")

    /** Minuscules, accents ôtés, ponctuation en espaces (né→ne, Espanyol→espanyol). */
    fun words(s: String): List<String> = java.text.Normalizer.normalize(s, java.text.Normalizer.Form.NFD)
        .replace(marks, "")
        .lowercase(java.util.Locale.FRENCH)
        .split(separators).filter { it.isNotEmpty() }
}
