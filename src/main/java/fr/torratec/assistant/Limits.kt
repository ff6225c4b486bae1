/*
 * Immutable value holder of android.util ranges and floats, where only iso and exposureNs may be
 * null.
 */
package fr.torratec.assistant

import android.util.Range

data class Limits(
    val iso: Range<Int>?,
    val exposureNs: Range<Long>?,
    val minFocus: Float,
    val compensation: Range<Int>,
    val step: Float,
)
