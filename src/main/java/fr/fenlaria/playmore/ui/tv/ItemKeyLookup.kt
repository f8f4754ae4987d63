/*
 * Maps a position to a stable key by passing the item at that index to key.
 */
package fr.fenlaria.playmore.ui.tv

/** Table d'indirection position → clé stable. */
class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
