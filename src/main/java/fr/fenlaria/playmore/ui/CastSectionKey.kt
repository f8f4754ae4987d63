/*
 * Builds a lazy-list item key by passing an index and its element to key.
 */
package fr.fenlaria.playmore.ui

/** Clé d'une carte de la distribution : `key(index, élément)`. */
class CastSectionKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
