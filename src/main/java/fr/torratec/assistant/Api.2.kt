package fr.torratec.assistant

import android.text.Html
import org.json.JSONArray
import org.json.JSONObject

// Normalisation des réponses JSON (JSON natif Android).

fun clean(text: String?): String = when {
    text.isNullOrBlank() -> ""
    else -> Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).toString().trim()
}

// Une valeur JSON null donnerait "null" avec optString seul.
fun JSONObject.str(name: String) = if (isNull(name)) "" else optString(name)
/**
 * Missing, null or non-numeric values all become 0.0, indistinguishable from a real zero.
 */
fun JSONObject.money(name: String) = str(name).toDoubleOrNull() ?: 0.0

/**
 * A null array gives an empty list, not an exception.
 */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }
