package fr.fenlaria.playmore.ui.tv

/**
 * Actions du lecteur déclenchées depuis la télécommande.
 */
class TvRemote(
    val toggle: () -> Unit,
    val seek: (deltaMs: Int) -> Unit,
    val zap: (delta: Int) -> Unit,
    val show: () -> Unit,
    val playing: () -> Boolean,
)
