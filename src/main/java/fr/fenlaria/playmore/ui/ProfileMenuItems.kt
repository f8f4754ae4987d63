/*
 * Builds the menu entries for one profile's dropdown; the entries only write into state holders
 * owned by the caller, so the enclosing screen acts on renaming or deleting being set.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import fr.fenlaria.playmore.core.Profile

// Dropdown entries for a profile: rename, and delete for every profile but "main".
@Composable
internal fun ColumnScope.ProfileMenuItems(
    profile: Profile,
    menuFor: MutableState<String?>,
    name: MutableState<String>,
    renaming: MutableState<Profile?>,
    deleting: MutableState<Profile?>,
) {
    // Clears menuFor to close the menu, then fills the name field with the current name before
    // marking the profile as being renamed.
    DropdownMenuItem(text = { Text("Renommer") }, onClick = {
        menuFor.value = null
        name.value = profile.name
        renaming.value = profile
    })
    // The profile whose id is "main" never gets a delete entry.
    if (profile.id != Profile.MAIN) DropdownMenuItem(
        text = { Text("Supprimer") },
        onClick = { menuFor.value = null; deleting.value = profile },
    )
}
