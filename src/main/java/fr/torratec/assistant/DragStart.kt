/*
 * Start callback: records this shot as the one being dragged and starts its offset at zero; the
 * touch position is ignored.
 */
package fr.torratec.assistant

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStart(
    private val shot: Shot,
    private val dragging: MutableState<Shot?>,
    private val dragX: MutableFloatState,
) : Function1<Offset, Unit> {
    override operator fun invoke(p1: Offset) {
        dragging.value = shot
        dragX.floatValue = 0f
    }
}
