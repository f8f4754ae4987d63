/*
 * Draws a pill-shaped, single-line search input as one lazy-list item, holding no state of its
 * own. The caller owns the shared state: the query text, rewritten on every keystroke; the focus
 * flag, written by the field and read by the row background; and the FocusRequester, through which
 * the caller can move focus into the field.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.pm

/** Search field row of the TV search page, with a placeholder while the query is empty. */
internal class SearchFieldItem(
    private val focused: MutableState<Boolean>,
    private val field: FocusRequester,
    private val query: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Clip comes before background so the fill follows the rounded shape. The first padding is
        // the outer margin and the last insets the content from the border. Corner size 50 is a
        // percentage, so on a 104 dp row the ends are half-circles of 52 dp radius.
        Row(
            Modifier.padding(horizontal = TvM.safeX + TvM.gutter).fillMaxWidth()
                .height(104.dp).clip(RoundedCornerShape(50))
                .background(if (focused.value) Color.White.copy(0.1f) else Color.Black)
                .border(3.dp, Color.White, RoundedCornerShape(50)).padding(horizontal = 32.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Lucide("search", size = 34.dp, tint = Color.White.copy(0.6f))
            // Weight 1 gives the box all the row width left after the icon and the 22 dp gaps.
            Box(Modifier.weight(1f)) {
                // The placeholder sits under the field in the same box and disappears with the
                // first typed character. Because it is drawn first, the field lies on top of it.
                if (query.value.isEmpty())
                    Text("Films, séries, chaînes…",
                        maxLines = 1,
                        style = pm(32f, color = Color.White.copy(0.4f)))
                BasicTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(field)
                        .onFocusChanged { focused.value = it.isFocused },
                    textStyle = pm(32f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    singleLine = true,
                    cursorBrush = SolidColor(Color.White),
                )
            }
        }
    }
}
