/*
 * Moves the current shots into the Outbox as one listing, with file work on the IO dispatcher. It
 * then clears the list, resets locked and sending, shows the waiting count, and schedules a later
 * flush through the api.
 */
package fr.torratec.assistant

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendShots(
    shots: SnapshotStateList<Shot>,
    toast: Function1<String, Unit>,
    api: Api,
    context: Context,
    locked: MutableState<Boolean>,
    sending: MutableState<Boolean>,
) {
    // Name is "A" followed by the current time as yyMMdd-HHmmss.
    val listing = ("A" + SimpleDateFormat("yyMMdd-HHmmss", Locale.FRENCH).format(Date()))
    withContext(Dispatchers.IO) { Outbox.add(context, shots.map { it.file }, listing) }
    shots.clear()
    locked.value = false
    sending.value = false
    val out = Outbox.waiting.value
    toast ("Article gardé sur le téléphone (" + out + " en attente)" + (if (Outbox.local.value) "" else ", envoi dès qu'il y a du réseau"))
    Outbox.flushLater(api, context)
}
