/*
 * Lists the four reminder kinds that can be switched, each with its French title and explanation.
 */
package fr.fenlaria.playmore.core

/** Les rappels que l'on peut activer ou couper, avec leur titre et leur explication. */
enum class AlertKind(val title: String, val detail: String) {
    /**
     * Alerts builds each switch's preference key from the lowercased constant name, for example
     * "pm.alerts.expiry". Renaming a constant therefore loses its saved setting.
     */
    EXPIRY("Abonnement de la playlist", "Trois jours avant la fin de l'abonnement de votre playlist."),
    EPISODES("Nouveaux épisodes", "Quand un nouvel épisode apparaît pour une série de Ma liste."),
    PREMIUM("Playmore Premium", "Trois jours avant la fin de la semaine offerte ou le renouvellement de Premium."),
    JOINED("Un invité a rejoint le groupe", "Quand une personne invitée a ouvert son lien et rejoint votre groupe."),
}
