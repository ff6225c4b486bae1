/*
 * Builds a callback that makes this watch the open one in shared state.
 */
package fr.torratec.assistant

import androidx.compose.runtime.MutableState
import org.json.JSONObject

fun OpenWatchAction(open: MutableState<JSONObject?>, w: JSONObject): () -> Unit {
    return {
        open.value = w
    }
}
