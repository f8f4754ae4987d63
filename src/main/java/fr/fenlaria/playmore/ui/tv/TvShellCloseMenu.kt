/*
 * Adapts closeMenu on one held menu state into a plain no-argument callback.
 */
package fr.fenlaria.playmore.ui.tv

import androidx.compose.runtime.MutableState

internal class TvShellCloseMenu(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        closeMenu(menu)
    }
}
