/*
 * Wraps one track of a media3 group; `selected` is asked of the group again on every read.
 */
package fr.fenlaria.playmore.ui

import androidx.media3.common.Tracks

/** Une piste : son groupe media3 + l'index dans le groupe. */
class Track(val group: Tracks.Group, val index: Int, val label: String) {
    val selected get() = group.isTrackSelected(index)
}
