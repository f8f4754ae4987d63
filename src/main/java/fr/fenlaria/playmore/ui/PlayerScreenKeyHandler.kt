/*
 * Handles the Down key in the player by moving focus to the centre control for VOD or to the keys
 * requester otherwise, consuming the key either way.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Bas → focus sur le centre en VOD, sinon sur les touches ; un échec de requestFocus est ignoré.
@Composable
internal fun rememberPlayerKeys(
    scope: AnimatedVisibilityScope,
    vod: Boolean,
    centerFocus: FocusRequester,
    keys: FocusRequester,
) = remember(scope) { PlayerScreenKeyHandler(scope, vod, centerFocus, keys) }

/**
 * Remembered keyed on scope only, so later values of vod or the requesters do not replace the
 * first handler.
 */
internal class PlayerScreenKeyHandler(
    private val scope: AnimatedVisibilityScope,
    private val vod: Boolean,
    private val centerFocus: FocusRequester,
    private val keys: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Every other key returns false and passes on to other handlers.
        if (event.key != Key.DirectionDown) return false
        // Focus moves on key down only, but key up is still reported handled.
        if (event.type == KeyEventType.KeyDown)
            // Any exception from requestFocus is swallowed.
            runCatching { (if (vod) centerFocus else keys).requestFocus() }
        return true
    }
}
