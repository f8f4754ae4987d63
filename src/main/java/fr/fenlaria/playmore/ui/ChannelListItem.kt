/*
 * Draws one row of a lazy channel list (ChannelRow): the channel at the given index is shown as a
 * small logo tile beside its cleaned name. Tapping the row passes that channel to choose and then
 * calls onClose, through ChannelPickerChooseClick.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.core.LiveItem
import fr.fenlaria.playmore.core.Titles

class ChannelListItem(private val items: List<LiveItem>, private val choose: (LiveItem) -> Unit, private val onClose: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from the lazy list, so it must lie within items or the lookup throws.
        ChannelRow(items[i], choose, onClose)
    }
}

/** One row of the channel picker: the channel's logo tile beside its cleaned name. */
@Composable
fun ChannelRow(ch: LiveItem, onOpen: (LiveItem) -> Unit, onDismiss: () -> Unit) {
    // The click handler comes before the padding, so taps on the padded area also select the row.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = ChannelPickerChooseClick(onOpen, ch, onDismiss)).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 64 by 36 tile has a faint backdrop and rounded corners, so logos of any shape
        // line up.
        Box(
            Modifier.size(width = 64.dp, height = 36.dp).clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.07f)),
            contentAlignment = Alignment.TopStart,
        ) {
            Artwork(ch.logo, Titles.clean(ch.name), Modifier.fillMaxSize().padding(4.dp), true)
        }
        // The name is held to one line with an ellipsis, so long names keep every row the same
        // height.
        Text(
            text = Titles.clean(ch.name), style = pm(PmText.body), maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
