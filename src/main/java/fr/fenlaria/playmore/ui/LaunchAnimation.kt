/*
 * Renders a launch splash on a full-screen Canvas and moves it through three phases: drawing in
 * the mark, pulsing while it waits, then exiting. Three LaunchedEffects share the remembered
 * Animatables and flags. The first runs the draw, fill and bounce chain, sets isDrawn, and later
 * sets forceReady as a watchdog. The second pulses while the app is not ready, and the third runs
 * the exit once and calls done. Each frame the Canvas reads the animated values, and isOpened
 * chooses between the stroke reveal and the punched-out zoom. playmoreMark maps a fixed
 * design-space outline into the given rect.
 */
package fr.fenlaria.playmore.ui

import android.graphics.PathMeasure
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.pow
import kotlin.math.sqrt

/*
 * Launch Animation.
 *
 *  - Draw (~0.9s, fastOutSlowIn) + spring overshoot (stiffness 180, damping 11).
 *  - Idle breathing 1.0 → 0.45 (~0.9s, fastOutSlowIn, reverse) while waiting on `ready`.
 *  - Exit: the mark is punched out of the black field and zoomed up until it uncovers
 *    what lies beneath; on TV the container simply fades out.
 *  - Disabled under system Reduce-Motion (`Settings.Global.ANIMATOR_DURATION_SCALE == 0`).
 *  - A 25 s watchdog treats the app as ready so we can never get stuck.
 */

@Composable
fun LaunchAnimation(
    ready: Boolean,
    tv: Boolean,
    done: () -> Unit,
) {
    val ctx = LocalContext.current
    // This is read once for the life of the composable, and any exception while reading the
    // setting falls back to false, which keeps the animations on.
    val reduceMotion = remember {
        runCatching {
            Settings.Global.getFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE) == 0f
        }.getOrElse { false }
    }

    // ---- state -----------------------------------------------------------------------
    val strokeP   = remember { Animatable(0f) }  // 0 → 1
    val fillAlpha = remember { Animatable(0f) }  // 0 → 1 (delayed 0.75s)
    // The mark starts at 86% size and springs up to 1, so it grows into place.
    val scaleV    = remember { Animatable(0.86f) }
    val exitP     = remember { Animatable(1f) }  // container alpha (TV exit)
    val zoomV     = remember { Animatable(0f) }  // exit zoom depth
    // This multiplies the alpha of both the stroke and the fill, and during the non-TV exit it is
    // the alpha of the white overlay on the hole.
    val pulseA    = remember { Animatable(1f) }

    // Both the pulse effect and the exit effect are gated on this, so neither can start before the
    // mark is fully visible.
    var isDrawn    by remember { mutableStateOf(false) }  // at least draw + fill + bounce
    var isOpened   by remember { mutableStateOf(false) }  // exit started
    var forceReady by remember { mutableStateOf(false) }  // watchdog flag

    // This scope belongs to the composable rather than to the exit effect, so a fade launched here
    // keeps running even if a key change restarts that effect.
    val scope = rememberCoroutineScope()

    // ---- step 1: draw + fill + bounce chain ------------------------------------------
    LaunchedEffect(Unit) {
        // Returning early here also skips the watchdog, so in this mode the exit waits for ready
        // alone.
        if (reduceMotion) {
            strokeP.snapTo(1f)
            fillAlpha.snapTo(1f)
            scaleV.snapTo(1f)
            delay(600)
            isDrawn = true
            return@LaunchedEffect
        }
        // Launching as a child lets the delay below run alongside the stroke. Fill and bounce
        // start at 750 ms, 150 ms before the 900 ms stroke ends.
        launch {
            strokeP.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        }
        delay(750)
        launch {
            fillAlpha.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
        }
        // With unit mass the damping ratio is 11 / (2·√180) ≈ 11 / 26.8 ≈ 0.41. That is
        // underdamped, so the scale overshoots past 1 before it settles.
        launch {
            // stiffness 180, damping coefficient 11
            scaleV.animateTo(
                targetValue = 1f,
                animationSpec = spring(
                    dampingRatio = 11f / (2f * sqrt(180f)),
                    stiffness = 180f,
                ),
            )
        }
        // isDrawn turns true about 1350 ms after start, and the spring may still be settling at
        // that point.
        delay(600) // mark fully visible
        isDrawn = true

        // Watchdog: never trap the user behind a splash.
        delay(25_000)
        // This fires about 26.35 s after start, unless the composable leaves composition first and
        // cancels the coroutine.
        forceReady = true
    }

    // ---- step 2: idle breathing pulse ------------------------------------------------
    LaunchedEffect(isDrawn, ready, forceReady) {
        // The value swings 1 → 0.45 → 1 in 900 ms legs without end. When any key changes, the
        // effect restarts, which cancels the animation and leaves pulseA wherever it stopped.
        if (isDrawn && !ready && !forceReady && !reduceMotion) {
            pulseA.animateTo(
                targetValue = 0.45f,
                animationSpec = infiniteRepeatable(
                    animation = tween(900, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
            )
        }
    }

    // ---- step 3: exit ----------------------------------------------------------------
    LaunchedEffect(isDrawn, ready || forceReady) {
        // Keyed on ready || forceReady, so the watchdog firing after ready does not restart the
        // effect and cancel a running exit. The isOpened guard below makes sure the exit runs
        // only once.
        if (!isDrawn) return@LaunchedEffect
        if (!ready && !forceReady) return@LaunchedEffect
        if (isOpened) return@LaunchedEffect
        isOpened = true

        // Under reduce-motion, done is called at once and there is no exit visual.
        if (reduceMotion) { done(); return@LaunchedEffect }

        // TV: just fade the container out.
        if (tv) {
            // This is the standard ease-in curve. exitP drives the graphicsLayer alpha, so the
            // whole canvas fades out over 400 ms.
            exitP.animateTo(0f, tween(400, easing = EaseIn))
            done()
            return@LaunchedEffect
        }

        // 0. freeze idle pulse
        pulseA.snapTo(pulseA.value)
        // 1. sharp fade of the white mark — quick ease-in
        scope.launch {
            // The fade starts at about the same moment as the zoom, after the matching 50 ms beat
            // below. Its 750 ms ends well before the zoom's 1600 ms.
            delay(50)
            pulseA.animateTo(0f, tween(750, easing = EaseIn))
        }
        // 2. short beat
        delay(50)
        // 3. zoom the punched-out mark until it uncovers the screen
        zoomV.animateTo(1f, tween(1600, easing = CubicBezierEasing(0.45f, 0f, 0.7f, 1f)))
        // 4. one beat, then commit
        delay(100)
        // done is called about 50 + 1600 + 100 = 1750 ms after the exit starts.
        done()
    }

    // The mark is fitted into a square of this side length, centred on the canvas.
    val sizePx = with(LocalDensity.current) { 96.dp.toPx() }
    val stroke = with(LocalDensity.current) { 2.5.dp.toPx() }

    Canvas(modifier = androidx.compose.ui.Modifier
        .fillMaxSize()
        .graphicsLayer {
            // Only the TV exit animates exitP, so on other devices this stays at 1.
            alpha = exitP.value
            // Required so the exit's Clear blend mode composites inside the group, not against the window.
            compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen
        }
    ) {
        val h = sizePx / 2f
        val rect = Rect(center.x - h, center.y - h, center.x + h, center.y + h)
        val path = playmoreMark(rect)
        // Pivot of the exit zoom.
        val tx = rect.left + 0.115f * sizePx
        // Worked through playmoreMark for the 96 dp box, this pivot lands near design point (182,
        // 451), inside the first contour's filled area. The hole therefore grows outward around a
        // point it already covers.
        val ty = rect.top  + 0.7f * sizePx

        // Black field beneath everything.
        drawRect(Color.Black)

        // On TV isOpened is set too, but the reveal branch keeps drawing while the container
        // fades.
        if (isOpened && !tv) {
            // Cut the mark out of the black field and grow the hole until it covers the screen.
            val s = 140f.pow(zoomV.value)
            // s = 140^zoomV gives 1 at 0, about 11.8 at 0.5 and 140 at 1. Each equal step of zoomV
            // multiplies the size by the same factor.
            withTransform({
                scale(s, s, pivot = Offset(tx, ty))
            }) {
                // Clear sets the pixels inside the mark to transparent in the offscreen layer, so
                // whatever lies beneath shows through. The white draw above it then fades with
                // pulseA.
                drawPath(path, color = Color.Black, blendMode = BlendMode.Clear)
                drawPath(path, color = Color.White.copy(alpha = pulseA.value))
            }
        } else {
            // Stroke reveal: measure each contour's length, then draw only the first
            // `strokeP` fraction of the total — whole contours from their start until
            // the budget is spent, and a prefix of the one that crosses it.
            withTransform({
                // The pivot is the rect centre, so during the spring overshoot the mark briefly
                // grows past 96 dp around its middle.
                scale(scaleV.value, scaleV.value, pivot = rect.center)
            }) {
                val sAlpha = pulseA.value
                if (strokeP.value > 0f) {
                    val nativePath = path.asAndroidPath()
                    val pm = PathMeasure(nativePath, false)
                    val lengths = ArrayList<Float>()
                    // A do-while records the first contour before nextContour is asked for more.
                    do { lengths.add(pm.length) } while (pm.nextContour())
                    val total = lengths.sum()
                    var remaining = total * strokeP.value
                    val reveal = android.graphics.Path()
                    // (Re)walk the contours after the first pass consumed the measure.
                    pm.setPath(path.asAndroidPath(), false)
                    for (len in lengths) {
                        if (remaining <= 0f) break
                        // Passing true starts each piece with a moveTo, so contours are not joined
                        // to each other. For example, with lengths 100 and 60 and strokeP 0.8,
                        // remaining is 128: all of the first contour is drawn, then 28 of the
                        // second.
                        pm.getSegment(0f, minOf(len, remaining), reveal, true)
                        remaining -= len
                        pm.nextContour()
                    }
                    drawPath(
                        reveal.asComposePath(),
                        color = Color.White.copy(alpha = sAlpha),
                        style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
                // Because fillAlpha stays at 0 until 750 ms, only the stroke shows at first, and
                // the fill then fades in under it.
                drawPath(path, color = Color.White.copy(alpha = sAlpha * fillAlpha.value))
            }
        }
    }
}

/** Builds the logo mark (even-odd fill), fitted and centred in [r]. */
fun playmoreMark(r: Rect): Path {
    // The outline lives in a 495×400 design box whose origin is (125, 152). The smaller ratio
    // keeps the aspect: for a 96 px square the scale is about 0.194, so the mark is 96 px wide and
    // about 77.6 px tall, centred vertically.
    val scale = minOf(r.width / 495f, r.height / 400f)
    val left = r.center.x - 495 * scale / 2
    val top = r.center.y - 400 * scale / 2
    // These map design coordinates to pixels, so lx 125 goes to left and ly 152 goes to top.
    fun x(lx: Float) = left + (lx - 125) * scale
    fun y(ly: Float) = top + (ly - 152) * scale
    return Path().apply {
        // The second contour lies inside the first, so even-odd leaves it unfilled as a cut-out.
        fillType = PathFillType.EvenOdd
        fun m(lx: Float, ly: Float) = moveTo(x(lx), y(ly))
        fun l(lx: Float, ly: Float) = lineTo(x(lx), y(ly))
        // Quadratic curve to (ex, ey) with control point (cx, cy).
        fun q(ex: Float, ey: Float, cx: Float, cy: Float) = quadraticTo(x(cx), y(cy), x(ex), y(ey))
        m(135f, 542f)
        l(135f, 365f)
        // q takes the end point first, then the control point, so this rounds the corner from
        // (135, 365) to (141, 346).
        q(141f, 346f, 135f, 352f)
        l(312f, 175f)
        q(343f, 162f, 325f, 162f)
        l(575f, 162f)
        q(610f, 197f, 610f, 162f)
        l(610f, 345f)
        q(605f, 357f, 610f, 352f)
        l(520f, 442f)
        q(505f, 447f, 515f, 447f)
        l(267f, 447f)
        q(230f, 484f, 230f, 447f)
        l(230f, 542f)
        close()
        // The inner contour begins on the outer contour's edge, at (230, 447).
        m(230f, 447f)
        l(230f, 294f)
        q(267f, 257f, 230f, 257f)
        l(479f, 257f)
        q(516f, 294f, 516f, 257f)
        l(516f, 315f)
        q(479f, 352f, 516f, 352f)
        l(333f, 352f)
        q(321f, 357f, 326f, 352f)
        close()
    }
}
