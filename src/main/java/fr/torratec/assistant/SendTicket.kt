package fr.torratec.assistant

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Transmission de la demande d'aide au backend.
 * Si l'envoi échoue, on le dit ; dans tous les cas l'état occupé est relâché à la fin.
 */
internal suspend fun sendTicket(
    api: Api,
    toast: (String) -> Unit,
    onDone: () -> Unit,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only ApiError is caught here; any other exception propagates after the finally block.
        val err = try {
            api.post("/api/workspace/feedback", JSONObject()
                .put("text", text.value.trim())
                .put("page", "appli Android"))
            toast("Envoyé : on te répond par e-mail")
            onDone()
            null
        } catch (e: ApiError) { e }
        if (err != null) {
            toast(err.message ?: "Pas envoyé")
        }
    } finally {
        // Runs even on cancellation or exceptions other than ApiError, so the busy flag is always
        // released.
        busy.value = false
    }
}
