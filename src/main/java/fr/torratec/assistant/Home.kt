/*
 * Builds the dashboard screen from the JSON and alert list held in `Shared`, with refresh and
 * alert actions passed in by the caller. `HomeScreen` reads `shared.dashboard`, `shared.alerts`,
 * `shared.loading` and `shared.mobileMessage`, then stacks key-figure tiles, alert cards, two
 * charts and two tables in a lazy list. Both charts turn their JSON rows into (label, per-account
 * values) pairs and hand them to `StackedBars`, which draws them on a `Canvas`. Missing JSON
 * fields fall back to 0, empty strings or a dash, so partial data still renders. `AlertCard` is
 * the only code that writes back: it calls `api.alertDone`, then either drops the alert from
 * `shared.alerts` or puts the error into `shared.mobileMessage`.
 */
package fr.torratec.assistant

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

// Écran "Accueil" : le tableau de bord. KPIs, alertes, graphiques semaine/favoris, tableaux par mois
// et par compte. Les graphiques sont dessinés à la main dans un Canvas (aucune librairie de charts).

@Composable
fun HomeScreen(api: Api, shared: Shared, refresh: () -> Unit, modifier: Modifier, onOpenThread: (JSONObject) -> Unit) {
    // Copied into a local val so the null check below smart-casts it, and so every item in this
    // pass reads the same snapshot.
    val dashboard = shared.dashboard
    // The pull gesture only calls `refresh`; the spinner follows `shared.loading`, which this box
    // never sets itself.
    PullToRefreshBox(isRefreshing = shared.loading, onRefresh = refresh, modifier = modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Text("Tableau de bord", fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) }

            // Emitted before the null check, so messages such as errors set by `AlertCard` show
            // even when there is no dashboard yet.
            item {
                val message = shared.mobileMessage
                if (!message.isNullOrBlank()) Text(message, color = muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp))
            }

            // Without data, a single placeholder is added; `return@LazyColumn` leaves the list
            // builder so no later item is added.
            if (dashboard == null) {
                item {
                    Text(
                        if (shared.loading) "Chargement…" else "Aucune donnée",
                        color = muted,
                        modifier = Modifier.padding(horizontal = 16.dp),
                    )
                }
                return@LazyColumn
            }

            // `accounts` fixes the order of the stacked segments and their colours in both charts.
            val charts = dashboard.optJSONObject("charts")
            val accounts = strings(charts?.optJSONArray("accounts"))
            val monthly = objects(dashboard.optJSONArray("monthly"))
            // First monthly row flagged `current`; when none is flagged, the "marge du mois" tile
            // shows a dash.
            val currentMonth = monthly.firstOrNull { it.optBoolean("current") }
            // Missing objects become empty `JSONObject`s, so the `optInt` calls below yield 0
            // instead of failing.
            val favorites = dashboard.optJSONObject("favorites") ?: JSONObject()
            val stock = dashboard.optJSONObject("stock") ?: JSONObject()
            val sales = dashboard.optJSONObject("sales") ?: JSONObject()

            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(horizontal = 16.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Tile("ventes", "${sales.optInt("count")}", Modifier.weight(1f))
                        Tile("CA", euros(money(sales, "revenue")), Modifier.weight(1f))
                        Tile("marge", euros(money(sales, "margin")), Modifier.weight(1f), teal)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Tile("en stock", "${stock.optInt("count")}", Modifier.weight(1f))
                        Tile("favoris", "${favorites.optInt("total")}", Modifier.weight(1f))
                        Tile(
                            "marge du mois",
                            if (currentMonth != null) euros(money(currentMonth, "margin")) else "—",
                            Modifier.weight(1f),
                            teal,
                        )
                    }
                }
            }

            // Alertes
            if (shared.alerts.isNotEmpty()) {
                item { Text("Alertes envoyées depuis le dernier envoi de rapport", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp)) }
                // Keyed by the alert's `key` so removal after "J'ai agi" drops the matching card;
                // keys must be distinct, since Compose rejects duplicate keys in a lazy list.
                items(shared.alerts, key = { str(it, "key") }) { alert -> AlertCard(api, alert, shared, onOpenThread) }
            }

            // Each chart and table returns without drawing when its data is empty, leaving an
            // empty item.
            item { WeeksChart(dashboard, accounts) }
            item { FavoritesChart(dashboard, accounts) }
            item { MonthsTable(dashboard) }
            item { AccountsTable(dashboard) }
        }
    }
}

// Petite carte de chiffre clé : valeur en gros, libellé en dessous.
@Composable
internal fun Tile(label: String, value: String, modifier: Modifier, color: Color = Color.Black) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            Text(value, color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(label, color = muted, fontSize = 12.sp, maxLines = 1)
        }
    }
}

@Composable
private fun StackedBars(columns: List<Pair<String, List<Double>>>, valueLabel: (Double) -> String) {
    // The tallest column total maps to the full canvas height; with no columns or only zero totals
    // it falls back to 1.0, avoiding division by zero. Example: totals 120, 300 and 60 give
    // maxTotal 300, so the 60 column fills 20% of the height.
    val maxTotal = (columns.maxOfOrNull { it.second.sum() } ?: 0.0).takeIf { it > 0 } ?: 1.0
    Column {
        // Totaux fixes au-dessus des barres.
        Row(modifier = Modifier.fillMaxWidth()) {
            for (column in columns) {
                Text(
                    valueLabel(column.second.sum()),
                    color = muted,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Barres empilées (Canvas), propres, sans aucun texte dedans.
        Canvas(modifier = Modifier.fillMaxWidth().height(130.dp)) {
            // Each column gets an equal slot; both charts return early on empty lists, so
            // `columns.size` is never 0 here.
            val slot = size.width / columns.size
            // The bar is 62% of its slot and centred. Example: 800 px wide with 8 columns gives
            // slot 100, bar 62 and a 19 px margin on each side.
            val barWidth = slot * 0.62f
            for ((i, column) in columns.withIndex()) {
                // Segments stack upward from the canvas bottom; `bottom` moves up by each drawn
                // height.
                var bottom = size.height
                for ((s, value) in column.second.withIndex()) {
                    val h = (value / maxTotal * size.height).toFloat()
                    // Zero or negative values draw nothing and leave `bottom` unchanged.
                    if (h <= 0f) continue
                    // The colour comes from the segment's position in the account list, wrapping
                    // with modulo when there are more accounts than colours.
                    drawRoundRect(
                        color = accountColors[s % accountColors.size],
                        topLeft = Offset(x = i * slot + (slot - barWidth) / 2f, y = bottom - h),
                        size = Size(barWidth, h),
                        cornerRadius = CornerRadius(4f, 4f),
                    )
                    bottom -= h
                }
            }
            // Ligne de base.
            drawLine(line, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth = 2f)
        }
        // Étiquettes fixes en dessous.
        Row(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
            for (column in columns) {
                Text(
                    column.first,
                    color = muted,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
fun WeeksChart(dashboard: JSONObject, accounts: List<String>) {
    val charts = dashboard.optJSONObject("charts")
    // `takeLast` keeps the final 8 entries in array order.
    val weeks = objects(charts?.optJSONArray("weeks")).takeLast(8)
    if (weeks.isEmpty()) return
    val dayMonth = DateTimeFormatter.ofPattern("dd/MM", Locale.FRENCH)
    val columns = weeks.map { row ->
        val salesByAccount = row.optJSONObject("sales") ?: JSONObject()
        // The week's revenue is split across accounts in proportion to their sale counts. Example:
        // revenue 1000 with 3 and 1 sales gives total 4 and segments 750 and 250. Sales of
        // accounts not in the list are left out of `total`. If no listed account has sales,
        // `total` is forced to 1, every segment is 0 and no bar shows.
        val total = accounts.sumOf { salesByAccount.optInt(it) }.coerceAtLeast(1)
        val revenue = money(row, "revenue")
        Pair(
            runCatching { LocalDate.parse(str(row, "week")).format(dayMonth) }.getOrDefault(""),
            accounts.map { account -> revenue * salesByAccount.optInt(account) / total },
        )
    }
    // The last kept row is the one described as "cette semaine" in the subtitle.
    val last = weeks.last()
    WhiteCard(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("Chiffre d'affaires par semaine", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        Text("Cette semaine : ${euros(money(last, "revenue"))}, marge ${euros(money(last, "margin"))}", color = muted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // The total above each bar is truncated to an integer; a zero total prints nothing.
        StackedBars(columns) { value -> if (value > 0) value.toInt().toString() else "" }
        Spacer(Modifier.height(8.dp))
        Legend(accounts)
    }
}

@Composable
fun FavoritesChart(dashboard: JSONObject, accounts: List<String>) {
    val charts = dashboard.optJSONObject("charts")
    // Raw favourite counts per account, kept from the last 14 entries, are stacked without
    // scaling.
    val days = objects(charts?.optJSONArray("favorites")).takeLast(14)
    if (days.isEmpty()) return
    val columns = days.map { row ->
        val byAccount = row.optJSONObject("by_account") ?: JSONObject()
        Pair(
            runCatching { LocalDate.parse(str(row, "day")).dayOfMonth.toString() }.getOrDefault(""),
            accounts.map { account -> byAccount.optInt(account).toDouble() },
        )
    }
    WhiteCard(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("Favoris par jour", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        Text("Les 14 derniers jours", color = muted, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        StackedBars(columns) { value -> if (value > 0) value.toInt().toString() else "" }
        Spacer(Modifier.height(8.dp))
        Legend(accounts)
    }
}

// ---- Tableaux (compte par compte, par mois) ----

@Composable
fun MonthsTable(dashboard: JSONObject) {
    // Unlike the charts, `take(6)` keeps the first six entries in array order.
    val months = objects(dashboard.optJSONArray("monthly")).take(6)
    if (months.isEmpty()) return
    WhiteCard(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("Par mois", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        Spacer(Modifier.height(6.dp))
        Row {
            // This empty cell has the same 1.4 weight as the label column, so the headers line up
            // over the numbers.
            Text("", modifier = Modifier.weight(1.4f))
            for (head in listOf("ventes", "CA", "marge")) {
                Text(head, color = muted, fontSize = 12.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
            }
        }
        months.forEachIndexed { index, month ->
            if (index > 0) HorizontalDivider(color = line)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 8.dp)) {
                // Only the first character of the label is upper-cased.
                val label = str(month, "label").replaceFirstChar { it.uppercase() }
                Text(label, fontSize = 14.sp, maxLines = 1, modifier = Modifier.weight(1.4f))
                Text("${month.optInt("sales")}", fontSize = 14.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
                Text(euros(money(month, "revenue")), fontSize = 14.sp, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
                Text(euros(money(month, "margin")), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = teal, textAlign = TextAlign.End, modifier = Modifier.weight(1f))
            }
        }
    }
}

@Composable
fun AccountsTable(dashboard: JSONObject) {
    // The whole card is skipped when `profit` or its `by_account` object is absent.
    val byAccount = dashboard.optJSONObject("profit")?.optJSONObject("by_account") ?: return
    WhiteCard(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("Depuis le début, par compte", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        // Rows follow the JSONObject's key iteration order; `getJSONObject` throws `JSONException`
        // when an account's value is not an object.
        val names = byAccount.keys().asSequence().toList()
        names.forEachIndexed { index, account ->
            val totals = byAccount.getJSONObject(account)
            if (index > 0) HorizontalDivider(color = line)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 10.dp)) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(account, fontWeight = FontWeight.Medium)
                    Text("${totals.optInt("sales")} ventes · ${euros(money(totals, "revenue"))}", color = muted, fontSize = 13.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(euros(money(totals, "margin")), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = teal)
                    // `optDouble` returns NaN for a missing value, which hides the line; `toInt`
                    // truncates, so 12.9 shows as 12.
                    val percent = totals.optDouble("margin_percent")
                    if (!percent.isNaN()) Text("${percent.toInt()} % de marge", color = muted, fontSize = 12.sp)
                }
            }
        }
    }
}

// ---- Alertes ----

@Composable
fun AlertCard(api: Api, alert: JSONObject, shared: Shared, onOpenThread: (JSONObject) -> Unit) {
    // The scope belongs to this card's composition, so work launched from it is cancelled when the
    // card leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    WhiteCard(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text(clean(str(alert, "text")), fontSize = 14.sp)
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val conversation = str(alert, "conversation_id")
            val account = str(alert, "account")
            // Three cases: conversation with an account gives two buttons, conversation alone
            // gives one, and neither gives only "J'ai agi".
            if (conversation.isNotBlank() && account.isNotBlank()) {
                // Conversation liée à un compte : ouverture dans l'app ou directement sur le site.
                val photoRequest = str(alert, "kind") == "photo_demandee"
                TextButton(onClick = {
                    val thread = JSONObject().put("account", account).put("conversation_id", conversation)
                    onOpenThread(thread)
                }) { Text(if (photoRequest) "Répondre sans photo" else "Voir le dialogue") }
                // Ouvre la conversation sur Torratec ou Leboncoin selon le compte.
                TextButton(onClick = { openThreadOnSite(context, if (account.endsWith("-leboncoin")) "leboncoin" else "torratec", conversation) }) { Text("Sur le site") }
            } else if (conversation.isNotBlank()) {
                // Sans compte : on ouvre simplement la conversation.
                TextButton(onClick = { openConversation(context, conversation) }) { Text("Voir le dialogue") }
            }
            // The alert is removed locally only after `api.alertDone` returns without an
            // exception.
            TextButton(onClick = {
                scope.launch {
                    try {
                        api.alertDone(str(alert, "key"))
                        // `filterNot` removes every alert with the same key and assigns a new
                        // list, rather than changing the old one.
                        shared.alerts = shared.alerts.filterNot { str(it, "key") == str(alert, "key") }
                    } catch (error: Exception) {
                        // Any exception leaves the alert in place and shows the formatted error in
                        // the message line at the top of the screen.
                        shared.mobileMessage = prettyError(error)
                    }
                }
            }) { Text("J'ai agi") }
        }
    }
}
