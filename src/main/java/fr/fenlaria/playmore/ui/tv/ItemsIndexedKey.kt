/*
 * Adapts a key function over index and element to an index-only lookup.
 */
package fr.fenlaria.playmore.ui.tv

// Clé d'un item : calculée à partir de son index et de l'élément correspondant.
class ItemsIndexedKey<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
