/*
 * Builds callbacks that each hand act a server post to toggle or run one watch, keyed by its JSON
 * id, where a missing id reads 0.
 */
package fr.torratec.assistant

import org.json.JSONObject

fun ToggleWatchHandler(
    act: (suspend () -> Unit) -> Unit,
    api: Api,
    w: JSONObject,
): (Boolean) -> Unit {
    return { on ->
        act { api.post("/api/watches/${w.optInt("id")}/toggle") }
    }
}

fun watchRunAction(act: (suspend () -> Unit) -> Unit, api: Api, watch: JSONObject): () -> Unit =
    { act { api.post("/api/watches/${watch.optInt("id")}/run") } }
