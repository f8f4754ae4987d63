/*
 * Adds a clickable that does nothing and shows no indication, so taps land here instead of passing
 * through.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/** Capte les clics sans déclencher d'action ni d'indication. */
internal fun Modifier.pointerBlock(): Modifier = composed {
    // The source and the lambda are remembered so they keep their identity across recompositions.
    val source = remember { MutableInteractionSource() }
    val noop = remember { {} }
    clickable(
        interactionSource = source,
        indication = null,
        onClick = noop,
    )
}
