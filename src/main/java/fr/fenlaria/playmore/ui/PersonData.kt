/*
 * Keeps a person page's fields in Compose state, so composables that read a field recompose when
 * it is assigned.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.fenlaria.playmore.core.Media
import fr.fenlaria.playmore.core.Metadata

/** Fiche personne : état observable (œuvres trouvées, bio, image large). */
class PersonData {
    /**
     * found and bio start as null and keep that value until loadPerson assigns them.
     */
    var found: List<Media>? by mutableStateOf(null)
    var bio: Metadata.Bio? by mutableStateOf(null)
    var wide: String? by mutableStateOf(null)
    var wideLooked by mutableStateOf(false)
}
