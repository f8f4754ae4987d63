/*
 * Draws a brand logotype on a Compose Canvas from a mark outline built from fixed coordinates and
 * seven glyph outlines decoded from command streams, all in design units scaled to dp.
 * PlaymoreLogotype drives three Animatables (outline draw, fill, letter reveal) from one
 * LaunchedEffect. On each frame the Canvas reads them to trim the outline with PathMeasure, scale
 * and fade the mark, and stagger the letters. A file-level flag shared by every instance lets only
 * the first composition in a process play the intro. The paths are built lazily once and reused,
 * and PlaymoreLogoMark draws the static mark alone.
 */
package fr.fenlaria.playmore.ui

import android.graphics.PathMeasure
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Set once the intro has played in this process; later logotypes start fully shown. */
private var introduced = false

// Wordmark glyph outlines as command streams: 0 = moveTo, 1 = lineTo, 2 = cubicTo, 3 = close,
// each command followed by its coordinates and a 9 separator.
private val glyphs: List<FloatArray> = listOf(
    floatArrayOf(0f,548.1f,203.7f,9f,1f,548.6f,395.9f,9f,1f,583.4f,395.9f,9f,1f,618.2f,395.9f,9f,1f,618.7f,203.7f,9f,1f,619f,11.7f,9f,1f,583.4f,11.7f,9f,1f,547.8f,11.7f,9f,1f,548.1f,203.7f,9f,3f,9f),
    floatArrayOf(0f,783.6f,117.9f,9f,2f,781.2f,118.2f,774.7f,119.4f,769.2f,120.4f,9f,2f,735.4f,126.5f,699.8f,150.8f,680.4f,181f,9f,2f,629f,261.6f,669.9f,366.8f,762.4f,391.9f,9f,2f,776.8f,395.8f,811.9f,397f,824.3f,393.9f,9f,1f,830.2f,392.4f,9f,1f,830.7f,355.6f,9f,2f,830.9f,335.4f,830.9f,318.8f,830.4f,318.8f,9f,2f,830.1f,318.8f,826.8f,319.9f,823.3f,321.5f,9f,2f,769.7f,343.9f,712.5f,290.4f,731.2f,235.3f,9f,2f,751.3f,175.2f,833.1f,170.8f,860.4f,228.3f,9f,1f,865.8f,239.9f,9f,1f,866.4f,318.2f,9f,1f,866.9f,396.8f,9f,1f,901.6f,396.8f,9f,1f,936.4f,396.8f,9f,1f,935.9f,314f,9f,1f,935.4f,231.4f,9f,1f,930.5f,217f,9f,2f,913.2f,165.2f,878.1f,132.8f,825.6f,120.4f,9f,2f,816.7f,118.4f,790.2f,116.7f,783.6f,117.9f,9f,3f,9f),
    floatArrayOf(0f,975.3f,191f,9f,2f,975.3f,267.3f,976.1f,279.1f,982.4f,298.4f,9f,2f,1008.3f,378.6f,1098.1f,418.5f,1173.4f,383.2f,9f,1f,1183.9f,378.3f,9f,1f,1183.9f,440.2f,9f,1f,1183.9f,502f,9f,1f,1219.6f,502f,9f,1f,1255.2f,502f,9f,1f,1254.8f,309.8f,9f,1f,1254.3f,117.7f,9f,1f,1219.6f,117.7f,9f,1f,1184.8f,117.7f,9f,1f,1183.9f,196.6f,9f,1f,1183.1f,275.5f,9f,1f,1177.3f,287.4f,9f,2f,1152f,338.6f,1078.9f,339.1f,1053.3f,288.2f,9f,2f,1045.3f,272.4f,1044.8f,266.2f,1044.8f,189f,9f,1f,1044.8f,116.9f,9f,1f,1010f,116.9f,9f,1f,975.3f,116.9f,9f,1f,975.3f,191f,9f,3f,9f),
    floatArrayOf(0f,1419.7f,117.9f,9f,2f,1417.4f,118.2f,1410.9f,119.4f,1405.3f,120.4f,9f,2f,1362.4f,128.1f,1320.5f,163f,1303.9f,205.1f,9f,2f,1294.9f,228f,1294.2f,235.6f,1294.2f,319.6f,9f,1f,1294.2f,396.8f,9f,1f,1329f,396.8f,9f,1f,1363.8f,396.8f,9f,1f,1363.8f,321.3f,9f,2f,1363.8f,249.4f,1363.9f,245.1f,1367.3f,235.3f,9f,2f,1387.3f,175.9f,1467.7f,170.5f,1495.6f,226.8f,9f,1f,1502f,239.7f,9f,1f,1502.5f,318.2f,9f,1f,1503f,396.8f,9f,1f,1537.6f,396.8f,9f,1f,1572.4f,396.8f,9f,1f,1572.4f,323.3f,9f,2f,1572.4f,262.6f,1572.9f,248.2f,1575f,239.9f,9f,2f,1591.2f,177.3f,1676.7f,168.8f,1705.2f,227f,9f,1f,1710.7f,238.2f,9f,1f,1711.2f,317.4f,9f,1f,1711.7f,396.8f,9f,1f,1746.3f,396.8f,9f,1f,1781.1f,396.8f,9f,1f,1781.1f,317.4f,9f,2f,1781.1f,219.8f,1779.7f,212.2f,1758.2f,179.6f,9f,2f,1709.8f,106.9f,1601.9f,96.5f,1542.7f,159.1f,9f,1f,1537.8f,164.4f,9f,1f,1530f,156.9f,9f,2f,1510.8f,138.3f,1489.8f,127.1f,1461.8f,120.4f,9f,2f,1452.8f,118.4f,1426.3f,116.7f,1419.7f,117.9f,9f,3f,9f),
    floatArrayOf(0f,1941.4f,118.6f,9f,2f,1820.1f,137.4f,1778.7f,289.6f,1874.2f,365.7f,9f,2f,1951.1f,427.3f,2065.4f,391f,2094.2f,295.8f,9f,2f,2100f,277f,2101f,240f,2096.1f,223.8f,9f,2f,2094.6f,218.7f,2092.9f,212.6f,2092.2f,210.2f,9f,2f,2090.3f,203.4f,2078.3f,181.7f,2071.3f,172.2f,9f,2f,2042.7f,133.8f,1988.4f,111.4f,1941.4f,118.6f,9f,3f,9f,0f,1971.1f,188.3f,9f,2f,2017.4f,195.8f,2043.5f,245.3f,2023f,287.2f,9f,2f,1997.2f,339.8f,1921.9f,338.8f,1896.8f,285.3f,9f,2f,1889.5f,269.6f,1890f,242.6f,1898f,226.8f,9f,2f,1908.1f,206.4f,1928.5f,191.2f,1949.7f,188.1f,9f,2f,1954.4f,187.4f,1958.7f,186.8f,1959.2f,186.6f,9f,2f,1959.7f,186.6f,1965f,187.3f,1971.1f,188.3f,9f,3f,9f),
    floatArrayOf(0f,2264.6f,117.9f,9f,2f,2203.5f,126.9f,2161.4f,162.8f,2143.8f,220.7f,9f,2f,2140.2f,232.6f,2140f,236.5f,2139.4f,314.8f,9f,1f,2138.8f,396.8f,9f,1f,2173.6f,396.8f,9f,1f,2208.4f,396.8f,9f,1f,2208.9f,319.1f,9f,2f,2209.4f,242.9f,2209.4f,241.4f,2213.3f,232.2f,9f,2f,2223.3f,207.8f,2244f,191.5f,2268.8f,188.3f,9f,1f,2277.3f,187.3f,9f,1f,2277.8f,152f,9f,1f,2278.1f,116.9f,9f,1f,2273.5f,117f,9f,2f,2270.8f,117.2f,2266.9f,117.6f,2264.6f,117.9f,9f,3f,9f),
    floatArrayOf(0f,2408.8f,117.9f,9f,2f,2379.4f,123.3f,2363.3f,129.4f,2345f,142f,9f,2f,2268.5f,194.2f,2264f,306.9f,2336.3f,365.1f,9f,2f,2378f,398.8f,2435.4f,405.4f,2484.2f,382.4f,9f,2f,2492.9f,378.3f,2497f,375.4f,2496.3f,373.9f,9f,2f,2495.1f,370.7f,2464.7f,321.8f,2462.4f,319.3f,9f,2f,2460.8f,317.6f,2458.5f,317.9f,2451.2f,320.8f,9f,2f,2424.4f,331.1f,2396.5f,326.4f,2376.5f,307.6f,9f,2f,2371.9f,303.1f,2368f,298.9f,2368f,298.2f,9f,2f,2368f,297.4f,2410.6f,296.5f,2462.5f,296.4f,9f,1f,2557f,295.8f,9f,1f,2559.6f,288.2f,9f,2f,2563f,277.5f,2563f,236.3f,2559.4f,223.6f,9f,2f,2541.8f,161f,2492f,120.6f,2429.1f,117.9f,9f,2f,2420.3f,117.4f,2411.1f,117.4f,2408.8f,117.9f,9f,3f,9f,0f,2434.2f,188.3f,9f,2f,2461.3f,192.5f,2486.6f,215.4f,2491f,239.4f,9f,1f,2492.2f,245.8f,9f,1f,2423.5f,245.8f,9f,1f,2354.8f,245.8f,9f,1f,2356.2f,239.9f,9f,2f,2361.8f,214.9f,2386.9f,191.9f,2412.8f,188.1f,9f,2f,2417.6f,187.4f,2421.8f,186.8f,2422.3f,186.6f,9f,2f,2422.8f,186.6f,2428.1f,187.3f,2434.2f,188.3f,9f,3f,9f),
)

/**
 * Decodes glyphs[i] by reading an opcode and then stepping j past its operands and the trailing
 * separator. moveTo and lineTo step 4 (opcode, x, y, separator), cubicTo steps 8, and any other
 * opcode closes the contour and steps 2. The separators are therefore never read as data; i must
 * be 0..6.
 */
private fun letter(i: Int): Path = Path().apply {
    val g = glyphs[i]; var j = 0
    while (j < g.size) { when (g[j].toInt()) {
        0 -> { moveTo(g[j+1], g[j+2]); j += 4 }
        1 -> { lineTo(g[j+1], g[j+2]); j += 4 }
        2 -> { cubicTo(g[j+1], g[j+2], g[j+3], g[j+4], g[j+5], g[j+6]); j += 8 }
        else -> { close(); j += 2 }
    } }
}

/**
 * Built on first use and shared by all logotypes; index i matches the i-th glyph stream, and the
 * wordmark loop draws exactly these seven.
 */
private val letters: List<Path> by lazy { List(7) { letter(it) } }

/**
 * Shared lazily by every logotype frame, so the Path is not rebuilt while animating.
 */
private val mark: Path by lazy { playmoreMark() }

// Brand mark outline, shifted from its source coordinates to the origin.
fun playmoreMark(): Path {
    // The offsets move the outline to x 10..485 and y 10..390 (for example 135 - 125 = 10 and 542
    // - 152 = 390). That leaves a 10-unit margin inside the 495 by 400 box used below, with the
    // centre at (247.5, 200).
    fun x(v: Float) = v - 125f
    fun y(v: Float) = v - 152f
    return Path().apply {
        // The even-odd rule turns the second contour into a hole wherever it lies inside the rim.
        fillType = PathFillType.EvenOdd
        moveTo(x(135f), y(542f))
        lineTo(x(135f), y(365f))
        quadraticTo(x(135f), y(352f), x(141f), y(346f))
        lineTo(x(312f), y(175f))
        quadraticTo(x(325f), y(162f), x(343f), y(162f))
        lineTo(x(575f), y(162f))
        quadraticTo(x(610f), y(162f), x(610f), y(197f))
        lineTo(x(610f), y(345f))
        quadraticTo(x(610f), y(352f), x(605f), y(357f))
        lineTo(x(520f), y(442f))
        quadraticTo(x(515f), y(447f), x(505f), y(447f))
        lineTo(x(267f), y(447f))
        quadraticTo(x(230f), y(447f), x(230f), y(484f))
        lineTo(x(230f), y(542f))
        close()                          // Outer rim.
        moveTo(x(230f), y(447f))
        lineTo(x(230f), y(294f))
        quadraticTo(x(230f), y(257f), x(267f), y(257f))
        lineTo(x(479f), y(257f))
        quadraticTo(x(516f), y(257f), x(516f), y(294f))
        lineTo(x(516f), y(315f))
        quadraticTo(x(516f), y(352f), x(479f), y(352f))
        lineTo(x(333f), y(352f))
        quadraticTo(x(326f), y(352f), x(321f), y(357f))
        close()                          // Inner contour, cut out by the even-odd fill.
    }
}

/**
 * Animated logotype. The first time in a process it plays an intro:
 *  1. The mark's outline draws itself on.
 *  2. The mark fills in while growing to full size.
 *  3. The wordmark letters fade in one after another.
 * Later instances start fully shown; a non-null [restartKey] replays the intro whenever it changes.
 */
@Composable
fun PlaymoreLogotype(size: Float = 1f, modifier: Modifier = Modifier, restartKey: Any? = null) {
    // Dp per design unit.
    val unit = 18f * size / 380f
    // Starts at 1 once the intro has played, so the logo appears complete without animating;
    // remember keeps the values across recompositions.
    val draw = remember { Animatable(if (introduced) 1f else 0f) }
    val fill = remember { Animatable(if (introduced) 1f else 0f) }
    val type = remember { Animatable(if (introduced) 1f else 0f) }

    // Keyed on restartKey, so the block reruns and replays the intro each time the key changes.
    LaunchedEffect(restartKey) {
        // With a non-null key the intro also plays on the first composition, even after another
        // instance has already played it.
        if (introduced && restartKey == null) return@LaunchedEffect
        // The flag is set before animating, so instances composed during the intro start fully
        // shown.
        introduced = true
        // Resets all three values so a replay starts from nothing even if an earlier run left them
        // at 1.
        draw.snapTo(0f); fill.snapTo(0f); type.snapTo(0f)
        // Timeline: the outline draws over 0 to 700 ms, the fill starts at 600 ms and overlaps its
        // last 100 ms, and the letters run from 1050 ms to about 1700 ms. The child launches let
        // these overlap while the delays sequence their starts.
        launch { draw.animateTo(1f, tween(700, easing = FastOutSlowInEasing)) }
        delay(600)
        // With damping 0.55 the spring overshoots past 1, so the mark briefly scales above full
        // size before settling.
        launch { fill.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 260f)) }
        delay(450)
        type.animateTo(1f, tween(650, easing = LinearEasing))
    }

    // Sized to the 2561 by 500 design box. At size 1, unit is about 0.0474 dp, giving roughly
    // 121.3 by 23.7 dp.
    Canvas(modifier.size((2561f * unit).dp, (500f * unit).dp)) {
        // Pixels per design unit at the current density, so every path below can stay in design
        // coordinates.
        val px = unit.dp.toPx()
        val f = fill.value
        // The mark grows to full size as it fills.
        val s = 0.86f + 0.14f * f

        // Scales from the top-left so design coordinates map straight onto pixels.
        withTransform({ scale(px, px, Offset.Zero) }) {
            // Pivots on the mark's centre (247.5, 200) so it grows in place; at f = 0 it is drawn
            // at 86 percent.
            withTransform({ scale(s, s, Offset(247.5f, 200f)) }) {
                // Stroke: the drawn part of the outline, fading out as the fill arrives.
                if (f < 1f) {
                    // The measure and segment are rebuilt on every frame while the fill is
                    // incomplete.
                    val pm = PathMeasure(mark.asAndroidPath(), false)
                    val seg = android.graphics.Path()
                    // Fraction of each contour to draw; for example, 0.5 draws the first half of
                    // the rim and of the inner contour at the same time.
                    val left = draw.value.coerceIn(0f, 1f)
                    // Runs once per contour because PathMeasure measures one contour at a time.
                    // Each segment is appended to seg and starts with its own moveTo, so the two
                    // partial contours are not joined.
                    do { pm.getSegment(0f, pm.length * left, seg, true) } while (pm.nextContour())
                    drawPath(
                        seg.asComposePath(),
                        Color.White.copy(alpha = 1f - f),
                        style = Stroke(12f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
                // Alpha is clamped because the spring can push f above 1.
                if (f > 0f) drawPath(mark, Color.White.copy(alpha = f.coerceIn(0f, 1f)))
            }

            // Wordmark: letters fade in with a staggered start, each sliding right into place.
            for (i in 0..6) {
                // Letter i starts when type reaches 0.05i / 0.65 and takes 0.35 / 0.65 of the
                // range. Letter 0 therefore runs over 0 to about 0.54, and letter 6 over about
                // 0.46 to exactly 1, so every letter is finished when type reaches 1.
                val li = ((type.value * 0.65f - i * 0.05f) / 0.35f).coerceIn(0f, 1f)
                // Quadratic ease-out: li = 0.5 gives a = 0.75, so each letter becomes opaque
                // quickly and then settles.
                val a = 1f - (1f - li) * (1f - li)
                // Letters whose window has not begun are skipped entirely.
                if (a <= 0f) continue
                // In design units the start offset is 14 * 380 / 18, about 295.6 whatever the
                // size. Through the unit scale this is 14 * size dp on screen.
                val dx = -(14f * size / unit) * (1f - a)   // Offset shrinks to zero as the letter becomes opaque.
                // The translate sits inside the unit scale, so dx is in design units.
                translate(dx, 0f) { drawPath(letters[i], Color.White.copy(alpha = a)) }
            }
        }
    }
}

/**
 * The static brand mark in white. [size] is the full mark width; the height follows the mark's
 * aspect ratio.
 */
@Composable
fun PlaymoreLogoMark(size: Dp, modifier: Modifier = Modifier) {
    // Each instance remembers its own Path instead of using the shared lazy mark.
    val mark = remember { playmoreMark() }
    // The height keeps the 495 by 400 design box; for example, a width of 99 dp gives a height of
    // 80 dp.
    Canvas(modifier.size(size, size * (400f / 495f))) {
        // Maps the 495-unit design width onto the canvas, keeping the 10-unit margin on each side
        // of the outline.
        val s = this.size.width / 495f
        withTransform({ scale(s, s, Offset.Zero) }) { drawPath(mark, Color.White) }
    }
}
