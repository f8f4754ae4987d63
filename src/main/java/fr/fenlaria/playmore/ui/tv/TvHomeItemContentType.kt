/*
 * Maps an index to the content type of the item there.
 */
package fr.fenlaria.playmore.ui.tv

internal class TvHomeItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) :
    (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
