/*
 * Ends a Compose disposable effect by handing the player, storage and time-request state to keep,
 * then releasing the player.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import fr.fenlaria.playmore.core.Storage

class PlayerDisposable(private val player: ExoPlayer, private val storage: Storage, private val reqState: MutableState<TimeRequest?> ) : DisposableEffectResult {
    override fun dispose() {
        // This runs before release, so keep gets the player before it is freed.
        keep( player, storage, reqState )
        player.release()
    }
}
