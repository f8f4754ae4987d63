/*
 * Renders the profile list and its actions as rows inside a Column, and owns no state: every
 * interaction writes into MutableState holders passed in by the caller. A tap calls pick, a long
 * press stores the profile's id in menuFor, and menu choices fill name plus renaming or deleting.
 * On TV form each row is a TvPlate with a choice dialog; otherwise it is a Row with a DropdownMenu
 * anchored in the same Box. The add and switch actions below the list are gated by the profile
 * count, model.restricted, model.require and model.activeIsChild.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.Profile

// Contenu de la page « Profils » : liste des profils, ajout et changement de profil.
class ProfilesPageContent(
    private val model: AppModel,
    private val menuFor: MutableState<String?>,
    private val pinAsk: MutableState<Pair<Boolean, Profile?>?>,
    private val name: MutableState<String>,
    private val renaming: MutableState<Profile?>,
    private val deleting: MutableState<Profile?>,
    private val adding: MutableState<Boolean>,
    private val addingChild: MutableState<Boolean>,
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a Column's content.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun ColumnScope.Content() {
        val profiles = model.profiles
        // menuFor holds a single id, so at most one row's menu is open at a time, and
        // long-pressing another row replaces it.
        profiles.forEachIndexed { index, profile ->
            if (index > 0) Divider(62.dp)
            if (LocalTvForm.current) {
                // Télé : menu d'options explicite (Renommer / Supprimer) dans un dialogue.
                TvPlate(minHeight = 88.dp, onLong = { menuFor.value = profile.id }, onClick = { pick(model, pinAsk, profile) }) { fg, accent ->
                    ProfileRowContent(model, profile, fg, accent)
                }
                if (menuFor.value == profile.id) {
                    // The profile with id "main" can be renamed but never deleted, so its options
                    // list holds only the rename entry.
                    val isMain = profile.id == Profile.MAIN
                    TvChoiceDialog(
                        title = model.displayName(profile),
                        options = buildList {
                            add("Renommer" to "rename")
                            if (!isMain) add("Supprimer" to "delete")
                        },
                        // Rien de « sélectionné » par défaut dans ce menu d'options.
                        selected = "",
                        onSelect = { if (it == "rename") { name.value = profile.name; renaming.value = profile } else deleting.value = profile },
                        onDismiss = { menuFor.value = null },
                    )
                }
            } else {
                Box {
                    Row(
                        Modifier.fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .combinedClickable(onClick = { pick(model, pinAsk, profile) }, onLongClick = { menuFor.value = profile.id })
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        ProfileDot(model.displayName(profile), model.avatar(profile.id))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Text(model.displayName(profile), style = pm(PmText.body + 1))
                            model.caption(profile)?.let { Text(it, style = pm(PmText.caption2, color = Pm.secondary)) }
                        }
                        // The check mark appears only on the row whose id equals
                        // model.activeProfileId.
                        if (profile.id == model.activeProfileId) Lucide("check", size = 18.dp, color = Accent)
                    }
                    // Menu contextuel (long-appui) : Renommer / Supprimer.
                    DropdownMenu(
                        expanded = menuFor.value == profile.id,
                        onDismissRequest = { menuFor.value = null },
                        containerColor = Color(0xFF2C2C2E),
                    ) {
                        // Receives the same holders the TV dialog's onPick writes to.
                        ProfileMenuItems(profile, menuFor, name, renaming, deleting)
                    }
                }
            }
        }
        // Ajout de profils : proposé sous 4 profils et hors profil restreint ; réservé à Premium.
        if (profiles.size < Profile.MAX && !model.restricted) {
            // Both add rows exist only below 4 profiles and outside a restricted profile. With 3
            // profiles they show, and with 4 they disappear.
            Divider(16.dp)
            // model.require decides whether to proceed. Only then is name cleared, so the
            // new-profile entry does not inherit text left over from a rename.
            ActionRow("plus", "Ajouter un profil", color = Accent, onClick = {
                if (model.require("Les profils multiples sont réservés à Premium : chacun garde sa liste et sa progression.")) {
                    name.value = ""; adding.value = true
                }
            })
            // Profil enfant (Premium).
            Divider(16.dp)
            // Same gate and reset as above, but raises addingChild instead of adding.
            ActionRow("plus", "Ajouter un profil enfant", color = Accent, onClick = {
                if (model.require("Le profil enfant est réservé à Premium.")) {
                    name.value = ""; addingChild.value = true
                }
            })
        }
        // The switch row is always shown. For a child profile it sets pinAsk to false with no
        // profile instead of setting model.switching.
        Divider(16.dp)
        // Depuis un profil enfant, le changement passe d'abord par la demande de code.
        ActionRow("users", "Changer de profil", color = Accent, onClick = { if (model.activeIsChild) pinAsk.value = false to null else model.switching = true })
    }
}

/**
 * Un appui choisit le profil. Depuis un profil enfant, passer à un autre profil demande d'abord
 * son code : pinAsk reçoit (true, profil) et la page applique le choix une fois le code vérifié.
 */
private fun pick(model: AppModel, pinAsk: MutableState<Pair<Boolean, Profile?>?>, profile: Profile) {
    if (model.activeIsChild && profile.id != model.activeProfileId) pinAsk.value = true to profile
    else model.selectProfile(profile.id)
}
