/*
 * Builds television-style form controls in Compose: a full-width plate row, a sliding switch
 * graphic and a single-choice dialog made of plates. Each enabled plate gets a private press
 * modifier. When the TV-focus composition local is true, that modifier turns the select keys into
 * a click or a long press by timing how long the key was held. Touch taps and long presses work in
 * both modes. The plate's focus flag drives its scale, shadow and colour inversion. The dialog
 * ties a focus requester to the selected option and focuses it shortly after opening.
 */
package fr.fenlaria.playmore.ui

import android.view.ViewConfiguration
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import fr.fenlaria.playmore.ui.tv.LocalTvFocusable
import fr.fenlaria.playmore.ui.tv.TvFocus
import fr.fenlaria.playmore.ui.tv.rememberTvFocus
import kotlinx.coroutines.delay

/**
 * Reads false wherever no provider supplies a value.
 */
val LocalTvForm = compositionLocalOf { false }

/**
 * Uses composed so each plate keeps its own press timestamp. The updated-state holders let the key
 * handler, remembered once per key set, still call the newest callbacks after recomposition.
 */
private fun Modifier.tvPress(focus: TvFocus, onClick: () -> Unit, onLong: (() -> Unit)?): Modifier = composed {
    val onClickState = rememberUpdatedState(onClick)
    val onLongState = rememberUpdatedState(onLong)
    val tvMode = LocalTvFocusable.current
    // Zero means no select press is in progress. Otherwise it holds the event time of the first
    // KeyDown, and the zero check keeps auto-repeat KeyDowns from moving it.
    var downAt by remember { mutableLongStateOf(0L) }
    this.onKeyEvent(remember(tvMode, onLongState, onClickState) {
        { event: KeyEvent ->
            val select = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
            // Returning false lets other keys, such as D-pad arrows, and all keys outside TV mode
            // pass on to focus navigation.
            if (!tvMode || !select) {
                false
            } else if (event.type == KeyEventType.KeyDown) {
                // Remember when the select key went down so release can tell a long press from a click.
                if (downAt == 0L) downAt = event.nativeKeyEvent.eventTime
                // Consumes the first KeyDown and its repeats so nothing else acts on the held key.
                true
            } else if (event.type == KeyEventType.KeyUp && downAt != 0L) {
                // Example: down at 1000 and up at 1600 with a 500 ms timeout gives 600, so onLong
                // runs if set. Up at 1200 gives 200, which is a click. With onLong null, every
                // release clicks.
                val held = event.nativeKeyEvent.eventTime - downAt
                downAt = 0L
                val long = onLongState.value
                if (long != null && held >= ViewConfiguration.getLongPressTimeout()) long() else onClickState.value()
                true
            } else {
                false
            }
        }
    }).onFocusChanged { if (!it.isFocused) downAt = 0L }.focusable(tvMode, focus.source).pointerInput(tvMode) {
        detectTapGestures(
            onLongPress = { onLongState.value?.invoke() },
            onTap = { onClickState.value() },
        )
    }
}

@Composable
fun TvPlate(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    minHeight: Dp = 78.dp,
    onLong: (() -> Unit)? = null,
    onClick: () -> Unit,
    content: @Composable RowScope.(fg: Color, accent: Color) -> Unit,
) {
    // Its focused flag drives all the styling below and is handed to tvPress.
    val focus = rememberTvFocus()
    // Grows focused plates by 2 percent over 150 ms.
    val scale by animateFloatAsState(if (focus.focused) 1.02f else 1f, tween(150), label = "plate")
    val shape = RoundedCornerShape(14.dp)
    // Focused plates invert to black content on a white background. Unfocused plates show white
    // content on a 7 percent white tint.
    val fg = if (focus.focused) Color.Black else Color.White
    val accent = if (focus.focused) Color.Black.copy(alpha = 0.6f) else Color.White.copy(alpha = 0.55f)
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .shadow(if (focus.focused) 20.dp else 0.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(shape)
            .background(if (focus.focused) Color.White else Color.White.copy(alpha = 0.07f))
            .then(if (enabled) Modifier.tvPress(focus, onClick, onLong) else Modifier)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content(if (enabled) fg else fg.copy(alpha = 0.4f), accent) }
}

@Composable
fun TvSwitch(checked: Boolean) {
    // The knob slides between 4 dp and 38 dp from the left, 4 dp from either end of the 76 dp
    // track. With the 4 dp vertical offset, it sits centred in the 42 dp track.
    val x by animateDpAsState(if (checked) 38.dp else 4.dp, label = "tvswitch")
    Box(Modifier.size(76.dp, 42.dp).clip(RoundedCornerShape(50)).background(if (checked) Color(0xFF30D158) else Color(0xFF39393D))) {
        Box(Modifier.offset(x = x, y = 4.dp).size(34.dp).clip(CircleShape).background(Color.White))
    }
}

/**
 * Options are compared to selected with equals. The matching plate gets the focus requester and a
 * check mark, and if nothing matches, no plate shows either.
 */
@Composable
fun <T> TvChoiceDialog(
    title: String,
    options: List<Pair<String, T>>,
    selected: T,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    val firstFocus = remember { FocusRequester() }
    // Turning off the platform width lets the column set its own size: 70 percent of the window
    // width, capped at 900 dp.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .widthIn(max = 900.dp)
                .fillMaxWidth(0.7f)
                .heightIn(max = 900.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Color(0xFF1F1F1F))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(28.dp))
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title.uppercase(), Modifier.padding(start = 12.dp, bottom = 8.dp), style = pm(22f, FontWeight.SemiBold, Color.White.copy(alpha = 0.55f)))
            for ((label, value) in options) {
                TvPlate(
                    Modifier.then(if (value == selected) Modifier.focusRequester(firstFocus) else Modifier),
                    onClick = { onSelect(value); onDismiss() },
                ) { fg, _ ->
                    Text(label, Modifier.weight(1f), style = pm(29f, FontWeight.Medium, fg), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (value == selected) Lucide("check", tint = fg, size = 28.dp)
                }
            }
        }
    }
    // Give the dialog time to attach before focusing the selected option; it may not be present.
    LaunchedEffect(Unit) { delay(150); runCatching { firstFocus.requestFocus() } }
}

/**
 * TV link: an underlined label and a chevron, dim at rest and inverted to black on a white pill
 * while focused.
 */
@Composable
fun TvLink(modifier: Modifier = Modifier, label: String, onClick: () -> Unit) {
    val focus = rememberTvFocus()
    val fg = if (focus.focused) Color.Black else Color.White.copy(alpha = 0.55f)
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(if (focus.focused) Color.White else Color.Transparent)
            .tvPress(focus, onClick, null)
            .padding(horizontal = 18.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = pm(24f, FontWeight.Medium, fg), textDecoration = TextDecoration.Underline)
        Lucide("chevron-right", size = 20.dp, tint = fg)
    }
}
