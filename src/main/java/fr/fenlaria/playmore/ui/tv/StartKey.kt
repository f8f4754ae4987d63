/*
 * Keys a programme by its start time, ignoring the index.
 */
package fr.fenlaria.playmore.ui.tv

import fr.fenlaria.playmore.core.Programme

internal object StartKey : (Int, Programme) -> Any {
    override fun invoke(i: Int, p: Programme) = p.start
}
