/*
 * Key function that ignores its argument and always returns null.
 */
package fr.fenlaria.playmore.ui.tv

internal object CastItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
