/*
 * Returns null as the content type for every index, after indexing into items, so an out-of-range
 * index still throws.
 */
package fr.fenlaria.playmore.ui.tv

import fr.fenlaria.playmore.core.LiveItem

// Content type for an item index: always null after reading the item.
class ColumnsItemContentType(
    private val items: List<LiveItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
