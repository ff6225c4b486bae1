/*
 * Runs a suspend action, bumping tick on success or toasting the ApiError message, with fixed
 * fallback text.
 */
package fr.torratec.assistant

import androidx.compose.runtime.MutableIntState

internal suspend fun watchAction(block: suspend () -> Unit, toast: (String) -> Unit, tick: MutableIntState) {
    try {
        block()
        tick.intValue++
    } catch (e: ApiError) {
        toast(e.message ?: "\u00c9chec")
    }
}
