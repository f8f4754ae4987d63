/*
 * Releases every non-null player in the array when Compose disposes the effect; null slots are
 * skipped.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Libère les [ExoPlayer] quand le Multiview quitte l'écran. */
class ReleasePlayersOnDispose(
    private val players: Array<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        players.forEach { it?.release() }
    }
}
