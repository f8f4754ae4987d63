/*
 * Gives every item the same null content type, whatever it holds.
 */
package fr.fenlaria.playmore.ui.tv

internal object TvHomeNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
