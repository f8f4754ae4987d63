/*
 * Builds the root settings list: a profile photo section, then two grouped blocks of navigation
 * rows, each calling push with a Page to open a sub-page. Each conditional row brings its own
 * leading Divider, so a hidden row leaves no stray separator. Which rows appear depends on the
 * model's restricted and tv flags, and trailing values come from the model and src.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Source

// Root of the settings screen: lays out the settings sections and their navigation rows.
@Composable
private fun Root(model: AppModel, src: Source, push: (Page) -> Unit) {
    // The callback opens the same ACCOUNT page as the Compte row below.
    ProfilePhotoSection(model, { push(Page.ACCOUNT) })
    FormGroup {
        NavRow("list-video", "Vos playlists", src.name) { push(Page.PLAYLISTS) }
        Divider()
        NavRow("layout-dashboard", "Interface") { push(Page.INTERFACE) }
        Divider()
        NavRow("sliders-horizontal", "Lecteur vidéo") { push(Page.PLAYER) }
        Divider()
        NavRow("users", "Profils familiaux", model.activeProfile.name) { push(Page.PROFILES) }
        // Hidden when model.restricted is true; otherwise the trailing text is "Activé" when
        // enabled and absent when not.
        if (!model.restricted) {
            Divider()
            NavRow("lock", "Contrôle parental", if (model.parentalEnabled) "Activé" else null) {
                push(Page.PARENTAL)
            }
        }
        // When model.tv is true, the reminders, notifications and downloads rows are all left out.
        if (!model.tv) {
            Divider()
            // Counts are shown only when there is at least one item.
            NavRow("bell", "Rappels", model.reminders.items.size.takeIf { it > 0 }?.toString()) {
                push(Page.REMINDERS)
            }
            Divider()
            NavRow("bell-ring", "Notifications") { push(Page.ALERTS) }
            Divider()
            // With 3 downloads the row shows "3"; with 0 takeIf yields null and nothing is shown.
            NavRow("download", "Téléchargements", model.downloads.items.size.takeIf { it > 0 }?.toString()) {
                push(Page.DOWNLOADS)
            }
        }
    }
    Spacer(Modifier.height(36.dp))
    FormGroup {
        // Unlike the other rows, this one always shows a value.
        NavRow("crown", "Abonnement Playmore", if (model.premiumActive) "Premium" else "Free") {
            push(Page.SUBSCRIPTION)
        }
        Divider()
        // With no account, email is null and the row has no trailing text.
        NavRow("user-round", "Compte", model.account?.email) { push(Page.ACCOUNT) }
        Divider()
        NavRow("hard-drive-download", "Sauvegarde") { push(Page.BACKUP) }
        if (!model.tv) {
            Divider()
            NavRow("shield-check", "Mes données") { push(Page.MY_DATA) }
        }
        Divider()
        NavRow("file-text", "Licences") { push(Page.LICENCES) }
        Divider()
        NavRow("file-text", "Conditions et confidentialité") { push(Page.TERMS) }
    }
    // Placed 30 dp below the second group.
    Note("Playmore 1.0.7 est un lecteur vidéo et ne fournit aucun contenu.", Modifier.padding(top = 30.dp))
}
