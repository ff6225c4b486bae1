/*
 * Cancel callback: forgets which shot is dragged and resets the offset to zero, exactly as DragEnd
 * does.
 */
package fr.torratec.assistant

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragCancel(
    private val dragging: MutableState<Shot?>,
    private val dragX: MutableFloatState,
) : Function0<Unit> {
    override operator fun invoke() {
        dragging.value = null
        dragX.floatValue = 0f
    }
}
