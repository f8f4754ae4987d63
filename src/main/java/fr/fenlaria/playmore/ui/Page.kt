/*
 * Lists the settings pages, each with its French title string; ROOT is the top-level page.
 */
package fr.fenlaria.playmore.ui

/**
 * Une page des réglages et son titre.
 */
enum class Page(val title: String) {
    ROOT("Réglages"),
    PLAYLISTS("Vos playlists"),
    HIDDEN("Catégories"),
    PROFILES("Profils"),
    PARENTAL("Contrôle parental"),
    SUBSCRIPTION("Abonnement"),
    PAYWALL("Premium"),
    INTERFACE("Interface"),
    PLAYER("Lecteur vidéo"),
    MULTISCREEN("Protection multi-écran"),
    PLAYLIST_ADVANCED("Réglages de la playlist"),
    REMINDERS("Rappels"),
    ALERTS("Notifications"),
    DOWNLOADS("Téléchargements"),
    MY_DATA("Mes données"),
    ACCOUNT("Compte"),
    BACKUP("Sauvegarde"),
    LICENCES("Licences"),
    TERMS("Conditions et confidentialité"),
    /**
     * The lone semicolon ends the constant list; declaration order fixes each page's ordinal and
     * the order of entries.
     */
    ;
}
