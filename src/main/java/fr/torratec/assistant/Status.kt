/*
 * Two read-only Compose screens fetch JSON from the workspace API and display it. The status page
 * shows reading counts, recent failures and the responder queue, and the agenda page shows
 * calendar events grouped by local day. Each page holds its fetched data, error text and loading
 * flag in remembered state. It reloads inside a LaunchedEffect keyed on a tick counter that
 * pull-to-refresh increments, and the agenda also keys on the chosen day span. On an ApiError the
 * banner shows the message while the last loaded data stays on screen, and one colour function
 * serves the state words of both pages.
 */
package fr.torratec.assistant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * Maps the server's English queue status codes to French labels for the responder list. A status
 * missing from this map is shown exactly as received.
 */
private val QUEUE_WORDS = mapOf(
    "sent" to "envoyées",
    "done" to "faites",
    "failed" to "échouées",
    "cancelled" to "annulées",
    "pending" to "en attente",
    "skipped" to "sautées",
)

/** Santé du travail d'assistance : consommation, échecs, file. Lecture seule. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusPage(api: Api, modifier: Modifier, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    var status by remember { mutableStateOf<JSONObject?>(null) }
    var queue by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Exists only to re-key the LaunchedEffect: each pull-to-refresh increments it and restarts
    // the load.
    var tick by remember { mutableIntStateOf(0) }
    // Runs on first composition and again whenever tick changes. A new key cancels a load that is
    // still running.
    LaunchedEffect(tick) {
        loading = true
        try {
            // If this call throws ApiError, the queue fetch and the error reset are both skipped,
            // and status keeps its previous value.
            status = api.get("/api/workspace/status")
            // La file est facultative : en cas d'échec, on garde la précédente.
            queue = runCatching {
                objects(api.get("/api/workspace/queue").optJSONArray("rows"))
            }.getOrDefault(queue)
            // Cleared only after the status call succeeds. A failed queue fetch never sets an
            // error, so the banner stays empty for it.
            error = null
        } catch (e: ApiError) { error = e.message } finally { loading = false }
    }
    // Recomputed on every recomposition from the current status. While status is null, the safe
    // call passes null here.
    val readings = objects(status?.optJSONArray("readings"))
    val failures = objects(status?.optJSONArray("failures"))
    val queue24 = status?.optJSONObject("queue_24h")
    // A blank timestamp becomes null, so the title gets no subtitle instead of an empty date.
    val reading = status?.let { str(it, "latest_reading_at") }?.ifBlank { null }

    Column(modifier.fillMaxSize()) {
        Title("État", reading?.let { "Dernière lecture ${shortWhen(it, true)}" }, onBack)
        ErrorBanner(error)
        // The loading flag drives the refresh indicator, and the refresh lambda only bumps tick.
        PullToRefreshBox(loading, { tick++ }, Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Until a status has loaded, this shows the error of a failed load or, if there is
            // none, the loading text.
            if (status == null) item {
                Text(error ?: "Chargement…", color = muted, fontSize = 13.sp)
            }
            if (readings.isNotEmpty()) item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Lectures (24 h)", fontWeight = FontWeight.SemiBold)
                        readings.forEach { r ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(platformLabel(str(r, "platform")), fontSize = 13.sp)
                                Text("${number(r, "ok")} ok · ${number(r, "failed")} échec",
                                    color = muted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
            if (queue24 != null) item {
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.fillMaxWidth().padding(14.dp)) {
                        // Both counters come from queue_24h and get equal weight, so they split
                        // the card width in half.
                        for (k in listOf("queued_threads", "review_queue")) {
                            Column(Modifier.weight(1f)) {
                                Text(number(queue24, k).toString(), fontWeight = FontWeight.Bold, fontSize = 20.sp)
                                Text(label(k), fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
            // Failures are emitted as separate lazy items after a header, unlike readings, which
            // are packed into a single card.
            if (failures.isNotEmpty()) {
                item { Section("Échecs (7 jours)") }
                items(failures) { f ->
                    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
                        Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                            Text(platformLabel(str(f, "platform")), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                            Text(str(f, "topic"), fontSize = 11.sp)
                            // Newlines are flattened so that the two-line ellipsis limit applies
                            // to the whole message.
                            Text(str(f, "error").replace('\n', ' '), maxLines = 2,
                                overflow = TextOverflow.Ellipsis, color = Bad, fontSize = 11.sp)
                            Text(shortWhen(str(f, "at"), true), color = muted, fontSize = 10.sp)
                        }
                    }
                }
            }
            if (queue.isNotEmpty()) {
                item { Section("Répondeur récemment") }
                item {
                    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
                        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            queue.forEach { r ->
                                val state = str(r, "status").ifBlank { "file" }
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    Text(QUEUE_WORDS[state] ?: state, fontSize = 13.sp, color = stateColor(state))
                                    Text(number(r, "n").toString(), color = muted, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

/** Agenda des publications : de la veille à [days] jours, filtrable par plateforme, groupé par jour. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgendaPage(api: Api, modifier: Modifier, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    // Number of days after today to fetch. The chips set 7, 14 or 31, and any change re-keys the
    // effect and refetches.
    var days by remember { mutableIntStateOf(14) }
    // Null means no platform filter. Each platform chip toggles between its own value and null.
    var platform by remember { mutableStateOf<String?>(null) }
    // Stays null until the first successful load, which separates "not loaded yet" from "loaded
    // but empty" for the empty message and the subtitle.
    var events by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(days, tick) {
        loading = true
        // The window runs from the start of yesterday to the start of today plus days, both in the
        // paris zone, and is converted to UTC instants. Example: with days = 14 and today as day
        // D, it covers D-1 00:00 up to D+14 00:00, which is fifteen whole local days.
        val today = LocalDate.now(paris)
        val from = today.minusDays(1).atStartOfDay(paris).toOffsetDateTime().withOffsetSameInstant(ZoneOffset.UTC)
        val to = today.plusDays(days.toLong()).atStartOfDay(paris).toOffsetDateTime().withOffsetSameInstant(ZoneOffset.UTC)
        try {
            events = objects(
                api.get("/api/calendar?from=" + Api.enc(from.toString()) + "&to=" + Api.enc(to.toString()))
                    .optJSONArray("events")
            )
            error = null
        } catch (e: ApiError) { error = e.message } finally { loading = false }
    }
    // The platform filter runs client-side on the fetched list, so switching platform never
    // triggers a request. The surviving events are then grouped by the local date of their "at"
    // field in the paris zone. The sorted map orders the days ascending.
    val shown = (events ?: emptyList()).filter { platform == null || str(it, "platform") == platform }
    // Événements dont la date est illisible : écartés.
    val byDay = shown
        .groupBy { runCatching { OffsetDateTime.parse(str(it, "at")).atZoneSameInstant(paris).toLocalDate() }.getOrNull() }
        .filterKeys { it != null }
        .toSortedMap(compareBy<LocalDate?> { it })
    // French full weekday, day number and month name, for example "lundi 3 mars".
    val dayFormat = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)

    Column(modifier.fillMaxSize()) {
        // The counts use every fetched event, not the platform-filtered list, so they do not
        // change when a platform chip is toggled.
        Title("Agenda", events?.let { list ->
            "${list.count { str(it, "state") == "prévu" }} prévu(s) · ${list.count { str(it, "state") == "fait" }} fait(s)"
        }, onBack)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(days == 7, { days = 7 }, label = { Text("7 j") })
            FilterChip(days == 14, { days = 14 }, label = { Text("14 j") })
            FilterChip(days == 31, { days = 31 }, label = { Text("31 j") })
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                platform == "torratec",
                { platform = if (platform == "torratec") null else "torratec" },
                label = { Text("Torratec") },
                leadingIcon = { Text("●", color = teal, fontSize = 10.sp) },
            )
            FilterChip(
                platform == "leboncoin",
                { platform = if (platform == "leboncoin") null else "leboncoin" },
                label = { Text("Leboncoin") },
                leadingIcon = { Text("●", color = teal, fontSize = 10.sp) },
            )
        }
        ErrorBanner(error)
        PullToRefreshBox(loading, { tick++ }, Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Appears only after a load has completed. It also appears when the platform filter
            // hides every event.
            if (events != null && shown.isEmpty()) item {
                Text("Rien de prévu.", color = muted, fontSize = 13.sp)
            }
            for ((day, list) in byDay) {
                // Each day gives a header key and a "-list" key, so the two never collide. Because
                // the byDay keys are unique, every lazy item key is unique too.
                item(key = day.toString()) {
                    Text(dayFormat.format(day), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                }
                item(key = "$day-list") {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        list.forEach { e ->
                            val state = str(e, "state")
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(str(e, "title"), fontSize = 13.sp)
                                Text(state, color = stateColor(state), fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
        }
    }
}

private val Bad = red
/**
 * Green used by stateColor for completed states.
 */
private val Good = Color(0xFF2E7D32)

/**
 * Shared by both pages, so it accepts the English queue codes and the French agenda states alike.
 * Codes such as "skipped" or "cancelled", and any unknown word, fall through to muted.
 */
private fun stateColor(state: String): Color = when (state) {
    "failed", "error", "échec" -> Bad
    "done", "sent", "ok", "fait" -> Good
    "pending", "prévu", "en attente" -> teal
    else -> muted
}
