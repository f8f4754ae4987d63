/*
 * Turns a per-item content-type function into a per-index one by looking up items.
 */
package fr.fenlaria.playmore.ui.tv

internal class CastItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
