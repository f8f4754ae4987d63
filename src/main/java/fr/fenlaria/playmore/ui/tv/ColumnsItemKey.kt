/*
 * Turns a key function of index and item into one that takes only the index. An index outside
 * items throws.
 */
package fr.fenlaria.playmore.ui.tv

import fr.fenlaria.playmore.core.LiveItem

// Maps an item index to the key computed from the index and the item.
class ColumnsItemKey(
    private val key: (Int, LiveItem) -> Any,
    private val items: List<LiveItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
