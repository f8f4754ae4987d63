/*
 * Builds two settings screens from shared row groups. Licences walks the libs list and gives each
 * entry a header, then a group holding its role and licence and one link row per link. It ends
 * with the terms and privacy links. Terms shows the same two links as action rows, plus a note
 * pointing to the Licences screen. Every group goes through FormGroup, which changes its look
 * depending on LocalTvForm.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

/**
 * Card background used by FormGroup outside TV mode; it is a fixed grey, not a theme colour.
 */
private val Group = Color(0xFF2C2C2E)

@Composable
fun Licences() {
    // CompositionLocal values can only be read during composition, so the handler is captured here
    // for use inside the click lambdas.
    val uri = LocalUriHandler.current
    libs.forEachIndexed { index, l ->
        if (index > 0) {
            Spacer(Modifier.height(28.dp))
        }
        Header(l.name)
        FormGroup {
            Text(
                "${l.role} \u00b7 ${l.licence}",
                Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
                style = pm(PmText.Footnote + 1)
            )
            // Each link row is preceded by a divider that separates it from the line above; an
            // entry with no links shows only its role line.
            l.links.forEach { (label, url) ->
                Divider()
                LinkRow(label) { uri.openUri(url) }
            }
        }
    }
    // This gap is always added, even when libs is empty.
    Spacer(Modifier.height(28.dp))
    FormGroup {
        LinkRow("Conditions générales") { uri.openUri("https://app-legal.example/terms") }
        Divider()
        LinkRow("Politique de confidentialité") { uri.openUri("https://app-legal.example/privacy") }
    }
}

@Composable
fun Terms() {
    val uri = LocalUriHandler.current
    FormGroup {
        ActionRow("file-text", "Conditions générales") { uri.openUri("https://app-legal.example/terms") }
        Divider()
        ActionRow("shield-check", "Politique de confidentialité") { uri.openUri("https://app-legal.example/privacy") }
    }
    Note("Les licences et crédits des composants et des sources figurent dans Réglages › Licences.")
}

/** Groupe de lignes : colonne espacée sur TV, carte arrondie sur fond [Group] ailleurs. */
@Composable
fun FormGroup(content: @Composable ColumnScope.() -> Unit) {
    // The flag is read on every recomposition, so a change in LocalTvForm switches between the two
    // layouts.
    if (LocalTvForm.current) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    } else {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(Group),
            content = content
        )
    }
}
