/*
 * Draws one cast member in a lazy list: the name at the given index picks a photo, which fills a
 * clickable rounded card set above the name. The card and the name text share a fixed 170 dp
 * column, with 10 dp between them.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import fr.fenlaria.playmore.core.Metadata
import fr.fenlaria.playmore.ui.Portrait
import fr.fenlaria.playmore.ui.pm
import fr.fenlaria.playmore.ui.rememberCastPhoto

/** Cast entry: clickable portrait card with the person's name below. */
internal class CastItem(
    private val items: List<String>,
    private val cast: List<String>,
    private val photos: Map<String, String>,
    private val onPerson: (String, String?) -> Unit,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an index out of range throws.
        val name = items[index]
        // The photos map is looked up with Metadata.fold(name), not the raw name. The resolved
        // photo may be null, and that same value goes both to the portrait and to onPerson.
        val photo = rememberCastPhoto(name, cast, photos[Metadata.fold(name)])
        Column(Modifier.width(170.dp), Arrangement.spacedBy(10.dp), Alignment.Start) {
            // The card is 170 dp wide, the same as the column, so it spans the full width. A click
            // reports the name together with the photo resolved above.
            TvCard(RoundedCornerShape(26.dp), Modifier.size(170.dp, 184.dp),
                { onPerson(name, photo) }) {
                Portrait(photo, name, Modifier.fillMaxSize(), 48f)
            }
            // A long name wraps to at most two lines and is then cut with an ellipsis.
            Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = pm(22f, FontWeight.SemiBold, Color.White.copy(alpha = 0.85f)))
        }
    }
}
