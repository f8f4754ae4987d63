/*
 * Turns a long-press drag on favorites row `i` into a reorder request. The shared `dragging` and
 * `dy` states are written while the gesture runs, then cleared before `onMove` reports the source
 * index and target slot.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import fr.fenlaria.playmore.core.LiveItem
import kotlin.math.roundToInt

// === Reorderable favorites ===
//
// A long-press-to-drag handler for one row of the reorderable favorites list. While dragging, the
// vertical offset of the finger accumulates in `dy` and `dragging` holds the dragged row's index.
//
// On drag end the target slot is the slot at the finger's final y (row height is fixed), and
// `onMove(from, to)` is fired. Persisting the move is the caller's job — this only reports it.
internal suspend fun PointerInputScope.favoriteOrderDrag(
  i: Int,
  dragging: MutableState<Int?>,
  dy: MutableFloatState,
  rowPx: Float,
  channels: List<LiveItem>,
  onMove: (from: Int, toSlot: Int) -> Unit,
) {
  // Example: with i = 2 and rowPx = 60, ending at dy = -130 gives round(-2.17) = -2, so target 0;
  // with three rows, dy = +200 gives 5, clamped to 2. Start and cancel also zero `dy`.
  detectDragGesturesAfterLongPress(
    onDragStart = {
      dragging.value = i
      dy.floatValue = 0f
    },
    onDragEnd = {
      // Visual position = slot_position + offset, so slot under finger =
      // round(offset / row) + i, clamped to the list.
      val target = (i + (dy.floatValue / rowPx).roundToInt()).coerceIn(0, channels.lastIndex)
      dragging.value = null
      dy.floatValue = 0f
      onMove(i, target)
    },
    onDragCancel = {
      dragging.value = null
      dy.floatValue = 0f
    },
    onDrag = { change, offset ->
      change.consume()
      dy.floatValue += offset.y
    },
  )
}
