/*
 * Builds a callback that, through act, posts a delete for this watch's id.
 */
package fr.torratec.assistant

import org.json.JSONObject

fun DeleteWatchAction(act: (suspend () -> Unit) -> Unit, api: Api, w: JSONObject): () -> Unit {
    return {
        act { api.post("/api/watches/${w.optInt("id")}/delete") }
    }
}
