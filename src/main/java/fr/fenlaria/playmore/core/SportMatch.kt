/*
 * Holds one match as immutable data, with nested types for its two teams, stat rows, timeline
 * moments and lineups. Only the place, the lists and the lineup have defaults. The live flag and
 * the title are worked out again on every read from the state and the team names.
 */
package fr.fenlaria.playmore.core

/** Un match et toute sa fiche. */
data class SportMatch(
    val id: String,
    val league: String,
    val leagueName: String,
    val date: Long,
    val place: String = "",
    val state: String,
    val clock: String,
    val home: Team,
    val away: Team,
    val stats: List<Stat> = emptyList(),
    val moments: List<Moment> = emptyList(),
    val lineup: Lineup? = null,
    val covers: List<String> = emptyList(),
) {
    /**
     * True only when state is exactly "in"; any other value, including "In", counts as not live.
     */
    val isLive: Boolean get() = state == "in"
    /**
     * For example, teams "Lyon" and "Nice" give "Lyon – Nice", joined by an en dash.
     */
    val title: String get() = "${home.name} – ${away.name}"

    /** Une équipe du match, avec son score. */
    data class Team(
        val name: String,
        val logo: String? = null,
        val id: String? = null,
        val colors: List<String> = emptyList(),
        val score: String? = null,
        val keys: Set<String> = emptySet()
    )

    /**
     * One stat row; both side values stay as text, and share may be null.
     */
    data class Stat(val label: String, val home: String, val away: String, val share: Double?)

    enum class Kind { GOAL, YELLOW, RED, SUBSTITUTION, PERIOD }

    /**
     * The off and on names only matter for substitution moments; home may be null.
     */
    data class Moment(
        val id: String,
        val clock: String,
        val kind: Kind,
        val text: String,
        val off: String? = null, val on: String? = null,   // pour ⇄
        val home: Boolean? = null                          // équipe de l'événement
    )

    /**
     * Starters and substitutes for each side, each list empty by default.
     */
    data class Lineup(
        val home: List<Player> = emptyList(),
        val away: List<Player> = emptyList(),
        val homeSubs: List<Player> = emptyList(),
        val awaySubs: List<Player> = emptyList()
    ) {
        data class Player(val id: String, val number: String, val name: String, val position: String)
    }
}
