/*
 * Maps a list index to the content-type function's result for that category pair.
 */
package fr.fenlaria.playmore.ui

class ChannelCategoryContentType(private val contentType: (Any?) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
