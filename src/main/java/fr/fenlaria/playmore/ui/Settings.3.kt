/*
 * Two Compose settings screens that read state from AppModel and render it with the shared row,
 * group and note helpers. Playlists summarises the active Source and its Catalog, then offers
 * hidden categories, playlist settings and a playlist change. It navigates only through the push
 * callback with a Page value, so the caller owns the page stack. AccountPage wraps AccountForm in
 * a rounded card.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import fr.fenlaria.playmore.core.Catalog
import fr.fenlaria.playmore.core.Source
import fr.fenlaria.playmore.core.SourceType

@Composable
fun Playlists(model: AppModel, src: Source, catalog: Catalog, push: (Page) -> Unit) {
    Header("Playlist active")
    FormGroup {
        ValueRow("Nom", src.name)
        Divider()
        // Every type other than XTREAM is labelled as an M3U link.
        ValueRow("Type", if (src.type == SourceType.XTREAM) "Xtream Codes" else "Lien M3U")
        Divider()
        ValueRow("Contenu", "${catalog.live.size} chaînes · ${catalog.movies.size} films · ${catalog.series.size} séries")
    }
    Spacer(Modifier.height(36.dp))
    FormGroup {
        val n = model.hiddenCategories.size
        // Null drops the trailing value when nothing is hidden; for example 1 gives "1 masquée"
        // and 3 gives "3 masquées".
        NavRow("eye-off", "Masquer des catégories", if (n == 0) null else if (n > 1) "$n masquées" else "1 masquée") { push(Page.HIDDEN) }
    }
    Note("Les catégories masquées disparaissent du direct, des films et des séries, sur tous vos appareils.")
    Spacer(Modifier.height(36.dp))
    FormGroup {
        NavRow("settings", "Réglages de la playlist", onClick = { push(Page.PLAYLIST_ADVANCED) })
    }
    Spacer(Modifier.height(36.dp))
    FormGroup {
        // Changing playlist calls signOut on the model and pushes no page.
        ActionRow("plus", "Changer de playlist", onClick = { model.signOut() })
    }
    Note("La playlist actuelle est retirée de cet appareil ; vous pourrez en ajouter une autre ou retrouver celles de votre compte.")
}

@Composable
fun AccountPage(model: AppModel) {
    Header("Compte")
    // The clip comes before the background so that the fill follows the 26dp rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(Group)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { AccountForm(model) }
    Note("Vos playlists sont enregistrées dans votre compte et chiffrées sur l'appareil avec votre mot de passe : nous ne pouvons pas les lire, ni les récupérer si vous l'oubliez. Le même compte fonctionne sur iPhone, iPad, Apple TV et Mac.")
}

/**
 * This card fill is private to this file and is used only by AccountPage.
 */
private val Group = Color(0xFF2C2C2E)
