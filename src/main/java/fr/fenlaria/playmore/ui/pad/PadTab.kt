/*
 * Five Pad tabs, each pairing an icon name with a bar label and a menu label.
 */
package fr.fenlaria.playmore.ui.pad

/**
 * Onglets du Pad : icône, libellé de barre et libellé de menu.
 */
internal enum class PadTab(val icon: String, val bar: String, val menu: String) {
    MOVIES("film", "Films", "Films"),
    /**
     * Only tab with differing bar and menu labels.
     */
    SERIES("clapperboard", "Séries", "Séries TV"),
    LIVE("tv", "TV en direct", "TV en direct"),
    SEARCH("search", "Recherche", "Recherche"),
    MY_LIST("bookmark", "Ma liste", "Ma liste"),
}
