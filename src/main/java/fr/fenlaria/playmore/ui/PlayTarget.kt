package fr.fenlaria.playmore.ui

import fr.fenlaria.playmore.core.PlayRequest

/** Cible de lecture : libellé, progression éventuelle et le PlayRequest. */
class PlayTarget(
    val label: String,
    val progress: Float?,
    val request: PlayRequest,
)
