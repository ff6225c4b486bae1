package fr.torratec.assistant

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Onglet Dressing : les articles du vendeur selon Show, Where et Sort. */
@Composable
fun DressingScreen(api: Api, modifier: Modifier) {
    var show by rememberSaveable { mutableStateOf(Show.Online) }
    var where by rememberSaveable { mutableStateOf(Where.Any) }
    var sort by rememberSaveable { mutableStateOf(Sort.Recent) }
    var articles by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(show, where, sort, tick) {
        loading = true
        try {
            articles = objects(api.get("/api/listings?show=${show.name}&where=${where.name}&sort=${sort.name}").optJSONArray("items"))
            error = null
        } catch (e: ApiError) { error = e.message } finally { loading = false }
    }
    Column(modifier.fillMaxSize()) {
        Title("Dressing", articles?.let { "${it.size} articles" })
        Choices(Show.entries, show, { it.label }) { show = it }
        Choices(Where.entries, where, { it.label }) { where = it }
        Choices(Sort.entries, sort, { it.label }) { sort = it }
        ErrorBanner(error)
        PullToRefreshBox(loading, { tick++ }, Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize()) {
                items(articles.orEmpty(), key = { it.str("sku") }) { a ->
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        NetImage(api, api.thumbUrl(a.str("sku")), Modifier.size(56.dp))
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(clean(a.str("title")), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text("${a.str("sku")} · ${a.optInt("views")} vues · ${a.optInt("favorites")} favoris", color = muted, fontSize = 12.sp)
                        }
                        Text(euros(a.str("price")), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

@Composable
private fun <T> Choices(values: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        values.forEach { v -> FilterChip(v == selected, { onSelect(v) }, { Text(label(v)) }) }
    }
}
