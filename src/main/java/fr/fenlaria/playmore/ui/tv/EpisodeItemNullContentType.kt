/*
 * Content-type function that ignores its argument and always returns null.
 */
package fr.fenlaria.playmore.ui.tv

internal object EpisodeItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
