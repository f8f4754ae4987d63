/*
 * Maps a list index to the content type the function yields for that channel.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.LiveItem

class ChannelListContentType(private val contentType: (Any?) -> Any, private val items: List<LiveItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
