/*
 * Computes a pixel offset for a shot card: only the dragged card follows dragX, rounded to whole
 * pixels; density is not used.
 */
package fr.torratec.assistant

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class DraggedOffset(
    private val dragged: Boolean,
    private val dragX: MutableFloatState,
) : Function1<Density, IntOffset> {
    override operator fun invoke(p1: Density): IntOffset =
        IntOffset(if (dragged) dragX.floatValue.roundToInt() else 0, 0)
}
