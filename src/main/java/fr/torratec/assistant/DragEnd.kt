/*
 * End callback: clears the dragged shot and zeroes dragX; any reordering already happened in
 * DragMove calls.
 */
package fr.torratec.assistant

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragEnd(
    private val dragging: MutableState<Shot?>,
    private val dragX: MutableFloatState,
) : Function0<Unit> {
    override operator fun invoke() {
        dragging.value = null
        dragX.floatValue = 0f
    }
}
