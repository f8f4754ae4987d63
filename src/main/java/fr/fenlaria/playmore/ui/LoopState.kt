/*
 * Holds one looped playback's mutable fields; both callbacks default to lambdas that do nothing.
 */
package fr.fenlaria.playmore.ui

/** État mutable d'une lecture en boucle. */
internal class LoopState {
    var id: String? = null
    var revealAt = 0L
    var shown = false
    var muted = true
    var playing: (Boolean) -> Unit = {}
    var failed: (String) -> Unit = {}
}
