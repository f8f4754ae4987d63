/*
 * Draws a full-screen translucent black layer that closes the shell menu when tapped. It does this
 * by writing false into the menu flag it shares with the code that shows the menu.
 */
package fr.fenlaria.playmore.ui.pad

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Dim scrim behind the shell menu; tap anywhere to dismiss. */
internal class PadShellScrim(
    private val menu: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(animatedVisibility: AnimatedVisibilityScope) {
        // At alpha 0.35 the layer dims the content without hiding it. The null indication with its
        // own interaction source means a tap shows no ripple; it only clears the flag.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { menu.value = false },
                )
        )
    }
}
