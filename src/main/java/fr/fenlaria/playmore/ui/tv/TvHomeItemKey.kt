/*
 * Maps an index to the key computed from the item there.
 */
package fr.fenlaria.playmore.ui.tv

internal class TvHomeItemKey(val key: (Any?) -> Any, val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
