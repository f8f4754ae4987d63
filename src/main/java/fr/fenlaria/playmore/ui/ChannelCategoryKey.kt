/*
 * Maps a list index to the key function's result for that category pair.
 */
package fr.fenlaria.playmore.ui

class ChannelCategoryKey(private val key: (Any?) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
