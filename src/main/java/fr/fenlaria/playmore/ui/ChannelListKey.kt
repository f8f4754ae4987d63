/*
 * Maps a list index to the key function's result for that channel.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.LiveItem

class ChannelListKey(private val key: (Any?) -> Any, private val items: List<LiveItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
