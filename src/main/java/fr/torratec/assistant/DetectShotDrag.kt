/*
 * Attaches drag handling to one shot's card so it can be moved within the list. The four callbacks
 * share the dragging and dragX state: start marks the shot, move accumulates offset and reorders,
 * end or cancel clear both.
 */
package fr.torratec.assistant

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun
PointerInputScope.detectShotDrag(
    shot: Shot,
    dragging: MutableState<Shot?>,
    dragX: MutableFloatState,
    slot: Float,
    shots: SnapshotStateList<Shot>,
    moveShot: Function2<Shot, Int, Unit>,
) {
    // A drag begins only after a long press, so a plain tap does not start a reorder.
    detectDragGesturesAfterLongPress(
        onDragStart = DragStart(shot, dragging, dragX),
        onDragEnd = DragEnd(dragging, dragX),
        onDragCancel = DragCancel(dragging, dragX),
        onDrag = DragMove(slot, shots, shot, moveShot, dragX),
    )
}
