/*
 * Screen for the watched wardrobes, with a second view for the articles of one of them. The list
 * is reloaded by LaunchedEffect each time tick changes, and actions launched through act pass tick
 * on to watchAction. Setting open swaps the whole screen for WatchItems, and clearing it brings
 * the list back. Because the list's LaunchedEffect leaves the composition while a watch is open,
 * going back starts it again and the list is fetched once more.
 */
package fr.torratec.assistant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Dressings suivis : le formulaire, puis une ligne par dressing (interrupteur, lancer, supprimer). */
@Composable
fun WatchPage(api: Api, toast: (String) -> Unit, modifier: Modifier, onBack: () -> Unit) {
    // The scope belongs to this composition, so actions still running are cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // Used only as the LaunchedEffect key: any change to it, such as a bump made through
    // watchAction, runs the fetch again.
    val tick = remember { mutableIntStateOf(0) }
    // The add form's fields are held here and handed to WatchPageItem. The interval is kept as
    // text, starting at "60".
    val url = remember { mutableStateOf("") }
    val every = remember { mutableStateOf("60") }
    // Non-null while one watch's articles are shown.
    val open = remember { mutableStateOf<JSONObject?>(null) }
    // null means not loaded yet, so there is no subtitle and no rows, which is different from an
    // empty list that shows "0 suivis".
    var watches by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Chaque action recharge la liste quand elle réussit.
    val act: (suspend () -> Unit) -> Unit = { block -> scope.launch { watchAction(block, toast, tick) } }
    // The remember calls come before this return, so the form text and the loaded list survive
    // opening and closing a watch. The list's BackHandler is not registered while a watch is open,
    // so the back key reaches WatchItems instead.
    open.value?.let { w ->
        WatchItems(api, w, modifier) { open.value = null }
        return
    }
    BackHandler(onBack = onBack)
    LaunchedEffect(tick.intValue) {
        // A failure only sets error and keeps the last list on screen; a success also clears an
        // earlier error.
        runCatching { api.get("/api/watches") }
            .onSuccess { watches = objects(it.optJSONArray("watches")); error = null }
            .onFailure { error = it.message }
    }
    LazyColumn(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Title("Dressings suivis", watches?.let { "${it.size} suivis" }, onBack) }
        item { ErrorBanner(error) }
        WatchPageItem(url, every, act, api, toast)
        // The key is the watch id, so each row keeps its identity across reloads.
        items(watches.orEmpty(), key = { it.optInt("id") }) { w ->
            ListCard(Modifier.fillMaxWidth(), onClick = OpenWatchAction(open, w)) {
                Column(Modifier.weight(1f)) { WatchPageContent(w, act, api) }
                IconButton(DeleteWatchAction(act, api, w)) { Icon(Icons.Outlined.Delete, "Supprimer") }
            }
        }
    }
}

/** Les articles d'un dressing suivi. */
@Composable
private fun WatchItems(api: Api, watch: JSONObject, modifier: Modifier, onBack: () -> Unit) {
    // The back key here clears open in the caller, which returns to the list.
    BackHandler(onBack = onBack)
    var items by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the JSON object, so the articles are fetched once for each watch that is opened. On
    // failure, items stays null and only the banner shows.
    LaunchedEffect(watch) {
        runCatching { api.get("/api/watches/${watch.optInt("id")}") }
            .onSuccess { items = objects(it.optJSONArray("items")) }
            .onFailure { error = it.message }
    }
    LazyColumn(modifier.fillMaxSize()) {
        // Falls back to the watched URL when the login is blank.
        item { Title(watch.str("login").ifBlank { watch.str("url") }, items?.let { "${it.size} articles" }, onBack) }
        item { ErrorBanner(error) }
        items(items.orEmpty()) { item ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(clean(item.str("title")), Modifier.weight(1f), maxLines = 1)
                // Only the status "gone" reads as "partie"; any other value, including a missing
                // one, reads as "en ligne".
                Text(euros(item.str("price")) + if (item.str("status") == "gone") " · partie" else " · en ligne", color = muted, fontSize = 13.sp)
            }
        }
    }
}
