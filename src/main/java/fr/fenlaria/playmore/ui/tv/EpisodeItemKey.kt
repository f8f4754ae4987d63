/*
 * Turns a per-item key function into a per-index one by looking up items.
 */
package fr.fenlaria.playmore.ui.tv

internal class EpisodeItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
