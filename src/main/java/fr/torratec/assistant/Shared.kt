package fr.torratec.assistant

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** État partagé observable (dashboard, alertes, non-lus, erreur, chargement, fil ouvert). */
class Shared {
    /**
     * Only assignment notifies Compose; mutating the held JSONObject in place does not trigger
     * recomposition.
     */
    var dashboard: JSONObject? by mutableStateOf(null)
    /**
     * Assign a new list to notify observers.
     */
    var alerts: List<JSONObject> by mutableStateOf(emptyList())
    var unread: Int by mutableStateOf(0)
    var error: String? by mutableStateOf(null)
    // Message du serveur (ou dernière erreur) affiché sous le titre de l'accueil.
    var mobileMessage: String? by mutableStateOf(null)
    var loading: Boolean by mutableStateOf(false)

    // Fil de messages actuellement ouvert.
    var openThread: JSONObject? by mutableStateOf(null)
}
