/*
 * Click handler that selects a category by writing its id into shared state.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.MutableState

class ChannelPickerCategoryClick(private val id: String, private val categoryState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        categoryState.value = id
    }
}
