/*
 * Draws one cast card in a lazy list. It reads the name at index, looks up a photo under
 * Metadata.fold(name), and passes the name, the full cast list, that photo and onPerson to
 * CastCard.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import fr.fenlaria.playmore.core.Metadata

/**
 * Une carte de la distribution : le nom, et la photo tirée de la map
 * `photos` sous le nom replié.
 */
class CastSectionItem(
    private val items: List<String>,
    private val cast: List<String>,
    private val photos: Map<String, String>,
    private val onPerson: (String, String?) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val name = this.items[index]
        // A name with no entry in photos gives null, and CastCard receives that null as it is.
        CastCard(
                name,
                this.cast,
                this.photos[Metadata.fold(name)],
                this.onPerson)
    }
}
