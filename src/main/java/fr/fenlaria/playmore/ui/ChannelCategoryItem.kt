/*
 * Draws one category chip in a lazy list from an id and name pair (CategoryChip). Each chip reads
 * the shared category state to decide whether it is selected, and writes its id there when tapped
 * (ChannelPickerCategoryClick), so all chips redraw with the new selection.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class ChannelCategoryItem(private val items: List<Pair<String, String>>, private val categoryState: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        CategoryChip(items[i], categoryState.value) { ChannelPickerCategoryClick(it, categoryState)() }
    }
}

/**
 * One category chip of the channel picker, from an id and name pair; [selected] is the current
 * category id, and a tap hands the chip's id to [onSelect].
 */
@Composable
fun CategoryChip(chip: Pair<String, String>, selected: String, onSelect: (String) -> Unit) {
    // The first element is the id compared with the selection; the second is the label shown.
    val (id, name) = chip
    val sel = id == selected
    // The selected chip is solid white with black text; the others are faint with white text.
    Text(name,
        Modifier.clip(RoundedCornerShape(50))
            .background(if (sel) Color.White else Color.White.copy(alpha = 0.12f))
            .clickable { onSelect(id) }
            .padding(horizontal = 14.dp, vertical = 7.dp),
        style = pm(PmText.subheadline, FontWeight.SemiBold, if (sel) Color.Black else Color.White),
        maxLines = 1)
}
