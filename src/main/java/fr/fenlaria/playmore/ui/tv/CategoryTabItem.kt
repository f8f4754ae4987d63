/*
 * Renders one category of a lazy list as a LiveTab. The tab is marked selected when its id equals
 * the selected id. Its callback stores the category in the shared state. Only the "favorites" tab
 * gets the focus requester.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import fr.fenlaria.playmore.core.Category

// One category tab of the live TV tab row; the favorites tab carries the shared focus requester.
class CategoryTabItem(
    private val items: List<Category>,
    private val selected: String,
    private val favTab: FocusRequester,
    private val categoryState: MutableState<Category?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must be within the items list, or this throws.
        val cat = items[index]
        val isSelected = cat.id == selected
        val requesterModifier = if (cat.id == "favorites") Modifier.focusRequester(favTab) else Modifier

        // Keying remember on cat keeps one callback instance until the category changes.
        LiveTab(
            cat,
            isSelected,
            requesterModifier,
            remember(cat) { { categoryState.value = cat } }
        )
    }
}
