/*
 * Provides the building blocks for a D-pad driven television UI in Compose. isTelevision decides
 * whether the device counts as a TV, TvScale sets a 1920-wide layout scale for everything beneath
 * it, and TvDropdown carries that scale into popups. Each control gets a TvFocus from
 * rememberTvFocus and passes it to tvClick or tvClickLong, which attach the focus target, the
 * select-key handler and tap detection to the same interaction source. The control then reads the
 * focused flag to drive its scale, shadow and colors. LocalTvFocusable turns off the key and focus
 * wiring for a subtree but leaves taps working.
 */
package fr.fenlaria.playmore.ui.tv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import fr.fenlaria.playmore.ui.Lucide
import fr.fenlaria.playmore.ui.pm

/**
 * True when running on a television device: the UI mode is television or the device
 * declares the leanback feature.
 */
fun isTelevision(context: Context): Boolean {
    context.getSharedPreferences("playmore", Context.MODE_PRIVATE)
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}

/**
 * Renders [content] on a 1920-wide design canvas, scaled uniformly to the real screen width via
 * [LocalDensity], with the font scale pinned to 1. Keyboard input mode is requested once on entry.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TvScale(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // fillMaxSize makes maxWidth the full available width in pixels, and that width alone sets
        // the scale, so height never affects sizing.
        val widthPx = constraints.maxWidth.toFloat()
        val inputMode = LocalInputModeManager.current
        // Keyed on Unit, so the request runs once when TvScale enters composition and is not
        // repeated on recomposition or when the width changes.
        LaunchedEffect(Unit) { inputMode.requestInputMode(InputMode.Keyboard) }
        // For example, a 1280 px wide screen gives density 1280/1920 ≈ 0.667, so 1920.dp spans the
        // full width and 100.dp draws as about 67 px. A font scale of 1 keeps sp equal to dp under
        // the same factor.
        CompositionLocalProvider(LocalDensity provides Density(widthPx / 1920f, 1f)) {
            content()
        }
    }
}

/**
 * A [DropdownMenu] whose content keeps the [LocalDensity] in effect where the menu is declared,
 * rather than the density the popup would otherwise pick up.
 */
@Composable
fun TvDropdown(expanded: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The density is read here, outside the popup, so that under TvScale a 1280 px screen still
    // gives the menu items the same 0.667 factor as the rest of the layout.
    val density = LocalDensity.current
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        CompositionLocalProvider(LocalDensity provides density) { content() }
    }
}

/**
 * The interaction source is remembered, so it stays the same object across recompositions. The
 * focused flag is read through collected state, so the calling composable recomposes whenever
 * focus changes. The flag reflects focus only once the same source is passed to tvClick or
 * tvClickLong.
 */
@Composable
fun rememberTvFocus(): TvFocus {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    return TvFocus(source, focused)
}

/**
 * Makes a composable focusable and clickable both from a D-pad select key and from a pointer tap.
 */
fun Modifier.tvClick(f: TvFocus, onClick: () -> Unit): Modifier = tvClickLong(f, null, onClick)

/** Like [tvClick], with an optional [onLong] fired when the select key is held or on a long press. */
fun Modifier.tvClickLong(f: TvFocus, onLong: (() -> Unit)?, onClick: () -> Unit): Modifier = composed {
    val currentClick = rememberUpdatedState(onClick)
    val currentLong = rememberUpdatedState(onLong)
    // When a subtree provides false, the node is not focusable and the key handler declines every
    // event, but pointer taps and long presses still fire.
    val tvMode = LocalTvFocusable.current
    val repeated = remember { mutableStateOf(false) }
    // Set once the long action has fired for the current press, so later key repeats do not fire
    // it again and the following key-up skips the click.
    val longDone = remember { mutableStateOf(false) }
    // Set by a select key-down on this node, so a key-up whose press began elsewhere (the long
    // action moved focus here) fires nothing.
    val pressed = remember { mutableStateOf(false) }
    // The State holders returned by rememberUpdatedState are the same objects on every
    // recomposition, so the handler is rebuilt only when tvMode changes. New callbacks still reach
    // it through .value.
    val onKey = remember(tvMode, currentLong, currentClick) {
        { event: KeyEvent ->
            val select = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
            // Returning false leaves the event unconsumed, so other keys such as the arrows can
            // still move focus or reach outer handlers.
            if (!tvMode || !select) {
                false
            } else {
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        pressed.value = true
                        // A held key arrives as repeated key-downs; the first repeat counts as a long press.
                        if (event.nativeKeyEvent.repeatCount > 0) {
                            repeated.value = true
                            val long = currentLong.value
                            if (long != null && !longDone.value) {
                                longDone.value = true
                                long()
                            }
                        }
                        // Every select key-down is consumed, including the first one with
                        // repeatCount 0. Nothing fires on key-down except the long action.
                        true
                    }
                    KeyEventType.KeyUp -> {
                        // A quick press gives one key-down (repeat 0) and then a key-up, so the
                        // click fires. A held press fires the long action on repeat 1 and no click
                        // on release. When onLong is null, longDone never becomes true, so holding
                        // the key still gives a click on release.
                        val fire = pressed.value && !longDone.value
                        repeated.value = false
                        longDone.value = false
                        pressed.value = false
                        // The flags are cleared before the click runs, so the next press starts
                        // clean even if the click moves focus or changes the layout.
                        if (fire) currentClick.value()
                        true
                    }
                    else -> false
                }
            }
        }
    }
    // onKeyEvent is placed before focusable, so it wraps the focus target and receives key events
    // while that target is focused.
    this
        .onKeyEvent(onKey)
        .onFocusChanged {
            // Clearing the flags on focus loss stops a press that began on this node from
            // suppressing the click of a later press.
            if (!it.isFocused) {
                repeated.value = false
                longDone.value = false
                pressed.value = false
            }
        }
        .focusable(tvMode, f.source)
        .pointerInput(tvMode) {
            detectTapGestures(
                onLongPress = { currentLong.value?.invoke() },
                onTap = { currentClick.value() },
            )
        }
}

/** Whether [tvClick] targets take focus; true unless a subtree provides otherwise. */
val LocalTvFocusable: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

/**
 * A clickable card that scales up to 1.1× on focus, draws above its siblings and gains a drop shadow.
 * The shadow sits outside `clip` so it is not clipped away by the card's own shape.
 */
@Composable
fun TvCard(
    shape: Shape,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLong: (() -> Unit)? = null,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    val f = rememberTvFocus()
    // The scale runs from 1 to 1.1 over 180 ms. zIndex 1 lets the enlarged card draw over
    // neighbours it now overlaps.
    val scale by animateFloatAsState(if (f.focused) 1.1f else 1f, tween(180), label = "card")
    Box(
        modifier
            .zIndex(if (f.focused) 1f else 0f)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .shadow(if (f.focused) 30.dp else 0.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(shape)
            .tvClickLong(f, onLong, onClick),
    ) { content(f.focused) }
}

/**
 * A pill/circle whose translucent white background turns solid white on focus, scaling up slightly.
 * [content] gets the foreground color for the current state — black when focused, white otherwise —
 * so the label/icon stay legible.
 */
@Composable
fun TvBordered(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(50),
    content: @Composable RowScope.(fg: Color) -> Unit,
) {
    val f = rememberTvFocus()
    val scale by animateFloatAsState(if (f.focused) 1.08f else 1f, tween(160), label = "bordered")
    // fg switches instantly while the scale animates over 160 ms.
    val fg = if (f.focused) Color.Black else Color.White
    Row(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .shadow(if (f.focused) 18.dp else 0.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(shape)
            .background(if (f.focused) Color.White else Color.White.copy(alpha = 0.2f))
            .tvClick(f, onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        content = { content(fg) },
    )
}

/** The primary play pill: a play icon followed by a single-line [label]. */
@Composable
fun TvPlayPill(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The height is added to the caller's modifier, so a caller-supplied height is followed by
    // this fixed 55.dp.
    TvBordered(onClick, modifier.height(55.dp)) { fg ->
        Spacer(Modifier.width(42.dp))
        Lucide("play-fill", size = 16.dp, tint = fg)
        Spacer(Modifier.width(10.dp))
        Text(label, maxLines = 1, style = pm(29f, FontWeight.SemiBold, fg))
        Spacer(Modifier.width(40.dp))
    }
}

/** A focusable circular icon control. */
@Composable
fun TvCircleButton(icon: String, modifier: Modifier = Modifier, size: Dp = 52.dp, iconSize: Dp = 22.dp, onClick: () -> Unit) {
    // size gives equal width and height, so with CircleShape the clip, shadow and background form
    // a true circle, and the icon is centred in it by TvBordered's row alignment.
    TvBordered(onClick, modifier.size(size), CircleShape) { fg -> Lucide(icon, size = iconSize, tint = fg) }
}
