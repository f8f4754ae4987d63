/*
 * Maps a position to whatever contentType returns for the item there, which may be null.
 */
package fr.fenlaria.playmore.ui.tv

/** Table d'indirection position → type de contenu. */
class ItemTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
