/*
 * Lists the five root tabs, each pairing an icon name with a French label.
 */
package fr.fenlaria.playmore.ui

/** One of the root shell tabs: icon name and display label. */
enum class Tab(val icon: String, val label: String) {
    /**
     * Declaration order sets each constant's ordinal and the order of entries.
     */
    MOVIES("film", "Films"), SERIES("clapperboard", "Séries"), LIVE("tv", "Direct"),
    SEARCH("search", "Rechercher"), PROFILE("circle-user-round", "Profil"),
}
