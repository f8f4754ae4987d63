/*
 * Each tab carries its hint heading (title), menu label and icon name. Only MOVIES has a different
 * title and menu label.
 */
package fr.fenlaria.playmore.ui.tv

enum class TvTab(val title: String, val menu: String, val icon: String) {
    MOVIES("Accueil", "Films", "film"),
    SERIES("Séries TV", "Séries TV", "clapperboard"),
    LIVE("TV en direct", "TV en direct", "tv"),
    SEARCH("Recherche", "Recherche", "search"),
    MY_LIST("Ma liste", "Ma liste", "bookmark"),
    SETTINGS("Réglages", "Réglages", "settings"),
}
