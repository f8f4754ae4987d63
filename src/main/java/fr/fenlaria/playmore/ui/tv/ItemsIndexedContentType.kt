/*
 * Gives every indexed item a null content type.
 */
package fr.fenlaria.playmore.ui.tv

class ItemsIndexedContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
