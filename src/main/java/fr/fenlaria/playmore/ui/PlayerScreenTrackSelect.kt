/*
 * Wraps track selection in a remembered function object that holds the player and the tracks
 * state, so callers pass one stable callback.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

// Action de sélection de piste, liée à l’ExoPlayer et à l’état des pistes.
@Composable
internal fun rememberTrackSelect(player: ExoPlayer, tracks: MutableState<Tracks>) =
    remember { TrackSelect(player, tracks) }

internal class TrackSelect(
    private val player: ExoPlayer,
    private val tracks: MutableState<Tracks>,
) : (Track) -> Unit {
    /**
     * Hands each chosen track to the player's select together with the shared tracks state.
     */
    override fun invoke(track: Track) = player.select(tracks, track)
}
