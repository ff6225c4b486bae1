/*
 * Handles each drag step by adding horizontal movement to dragX and moving the shot one place once
 * the offset passes half a slot.
 */
package fr.torratec.assistant

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragMove(
    private val slot: Float,
    private val shots: SnapshotStateList<Shot>,
    private val shot: Shot,
    private val moveShot: Function2<Shot, Int, Unit>,
    private val dragX: MutableFloatState,
) : Function2<PointerInputChange, Offset, Unit> {
    override operator fun invoke(
        change: PointerInputChange,
        amount: Offset,
    ) {
        change.consume()
        dragX.floatValue = dragX.floatValue + amount.x
        // Example: slot 100, dragX 55 and the shot is not last, so it moves right and dragX
        // becomes -45, keeping the card under the finger; the index checks stop moves past either
        // end.
        if (dragX.floatValue > slot / 2f && shots.indexOf(shot) < shots.size - 1) {
            moveShot(shot, 1)
            dragX.floatValue = dragX.floatValue - slot
        } else if (dragX.floatValue < -slot / 2f && shots.indexOf(shot) > 0) {
            moveShot(shot, -1)
            dragX.floatValue = dragX.floatValue + slot
        }
    }
}
