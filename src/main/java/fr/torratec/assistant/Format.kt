package fr.torratec.assistant

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

// Mise en forme des montants, dates et noms venant du serveur.

val paris: ZoneId = ZoneId.of("Europe/Paris")

fun euros(value: Double): String = String.format(Locale.FRANCE, "%.2f €", value).replace(",00 €", " €")

// Un texte qui n'est pas un nombre est rendu tel quel.
fun euros(text: String): String = text.replace(',', '.').toDoubleOrNull()?.let { euros(it) } ?: text

/** « 14:05 » aujourd'hui, sinon « 3 déc. » (avec l'heure dans une conversation) ; "" si illisible. */
fun shortWhen(iso: String, inThread: Boolean = false): String {
    val at = runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(paris) }.getOrNull() ?: return ""
    val pattern = when {
        at.toLocalDate() == LocalDate.now(paris) -> "HH:mm"
        inThread -> "d MMM HH:mm"
        else -> "d MMM"
    }
    return at.format(DateTimeFormatter.ofPattern(pattern, Locale.FRENCH))
}

fun platformLabel(p: String) = if (p == "leboncoin") "Leboncoin" else "Torratec"

fun number(json: JSONObject, key: String): Int = json.optInt(key)

fun baseAccount(account: String) = account.removeSuffix("-leboncoin")

fun prettyError(e: Throwable): String = e.message ?: "Erreur inattendue"

fun labelName(sale: JSONObject) = "etiquette-${sale.str("transaction_id")}-10x15.pdf"
