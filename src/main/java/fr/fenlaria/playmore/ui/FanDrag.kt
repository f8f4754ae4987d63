/*
 * Turns horizontal drags into movement of a fan position counted in cards. Each drag delta moves
 * the value at once, and release launches a spring to a whole card. Anchor, dragged pixels and
 * velocity tracker are reset at drag start and read at drag end.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Geste horizontal du fan : la position suit le doigt (snapTo), puis au
 * relâchement une spring l'amène sur une position entière, décalée selon la
 * distance et la vitesse du geste, d'au plus ±3 cartes.
 */
suspend fun PointerInputScope.detectFanDrag(
    position: Animatable<Float, AnimationVector1D>,
    density: Density,
    stepPx: Float,
    scope: CoroutineScope,
) {
    val tracker = VelocityTracker()
    // Pixels dragged since the start. A rightward drag is positive and lowers the position.
    var fractions = 0f
    var anchor = 0f
    detectHorizontalDragGestures(
        onDragStart = {
            anchor = position.value
            fractions = 0f
            tracker.resetTracking()
        },
        onDragEnd = {
            val velocity = tracker.calculateVelocity().x / density.density
            val cards = (-fractions / (stepPx * SWIPE_STEP) - velocity / SWIPE_VELOCITY).roundToInt()
                .coerceIn(-MAX_SHIFT, MAX_SHIFT)
            scope.launch {
                // The target is the rounded anchor plus the card shift. For example, with anchor
                // 4.6, fractions -240, stepPx 100 and velocity -300 dp/s: 240/120 = 2 and 300/900
                // ≈ 0.33, which rounds to 2. The target is 5 + 2 = 7.
                position.animateTo(
                    anchor.roundToInt().toFloat() + cards,
                    spring(dampingRatio = SPRING_DAMPING, stiffness = SPRING_STIFFNESS),
                )
            }
        },
    ) { change, delta ->
        fractions += delta
        tracker.addPosition(change.uptimeMillis, change.position)
        // The position follows the finger. For example, 150 px rightward at stepPx 100 from anchor
        // 2.0 gives 0.5.
        scope.launch { position.snapTo(anchor - fractions / stepPx) }
    }
}

private const val MAX_SHIFT = 3
private const val SWIPE_STEP = 1.2f
private const val SWIPE_VELOCITY = 900f
private const val SPRING_STIFFNESS = 300f
private const val SPRING_DAMPING = 0.82f
