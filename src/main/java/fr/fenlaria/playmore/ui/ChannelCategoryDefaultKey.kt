/*
 * Key function that returns null whatever item it is given.
 */
package fr.fenlaria.playmore.ui

object ChannelCategoryDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
