/*
 * Click handler that passes the chosen channel to choose, then calls onClose.
 */
package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.LiveItem

class ChannelPickerChooseClick(private val choose: (LiveItem) -> Unit, private val ch: LiveItem, private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() {
        choose(ch)
        onClose()
    }
}
