package fr.torratec.assistant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

// Ventes, expéditions et étiquettes SKU : les PDF sont téléchargés puis ouverts ou imprimés.

@Composable
fun SalesPage(api: Api, toast: (String) -> Unit, modifier: Modifier, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var sales by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { api.get("/api/sales") }
            .onSuccess { sales = objects(it.optJSONArray("sales")) }
            .onFailure { error = it.message }
    }
    val pdf: (String, String) -> Unit = { path, name -> scope.launch { downloadAndOpenPdf(context, name, api, path, toast) } }
    LazyColumn(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Title("Ventes", sales?.let { "${it.size} ventes" }, onBack) }
        item { ErrorBanner(error) }
        items(sales.orEmpty()) { sale -> WhiteCard(Modifier.padding(horizontal = 16.dp)) { SaleRowContent(sale, pdf) } }
    }
}

@Composable
fun ShippingPage(api: Api, toast: (String) -> Unit, modifier: Modifier, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var sales by remember { mutableStateOf<List<JSONObject>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(tick) {
        runCatching { api.get("/api/sales?colis=a-emballer") }
            .onSuccess { sales = objects(it.optJSONArray("sales")); error = null }
            .onFailure { error = it.message }
    }
    val pdf: (String, String) -> Unit = { path, name -> scope.launch { downloadAndOpenPdf(context, name, api, path, toast) } }
    val setPacked: (JSONObject, Boolean) -> Unit = { sale, _ ->
        scope.launch {
            runCatching { api.post("/api/sales/${sale.str("id")}/packed") }
                .onSuccess { tick++ }
                .onFailure { toast(it.message ?: "Échec") }
        }
    }
    LazyColumn(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Title("Expéditions", sales?.let { "${it.size} colis à emballer" }, onBack) }
        item { ErrorBanner(error) }
        item { ShippingItem(sales.orEmpty().count { it.optBoolean("label") }, scope, context, api, toast, pdf) }
        items(sales.orEmpty(), key = { it.str("id") }) { sale ->
            WhiteCard(Modifier.padding(horizontal = 16.dp)) {
                Text(clean(sale.str("title")), fontWeight = FontWeight.Medium)
                Text("${sale.str("sku")} · ${sale.str("account")}", color = muted, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { SaleButtons(sale, pdf, setPacked) }
            }
        }
    }
}

@Composable
fun SkuLabelsPage(api: Api, toast: (String) -> Unit, modifier: Modifier, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefix = remember { mutableStateOf("LV") }
    val count = remember { mutableStateOf("10") }
    val sheet = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val last = remember { mutableStateOf<String?>(null) }
    val content = SkuLabelsContent({ body ->
        busy.value = true
        scope.launch {
            try {
                val answer = api.post("/api/sku-labels", body.put("sheet", sheet.value))
                val file = File(context.cacheDir, "pdf/etiquettes-sku.pdf")
                api.download(answer.str("pdf"), file)
                printPdf(context, file)
                last.value = answer.str("range")
            } catch (e: ApiError) {
                toast(e.message ?: "Impression impossible")
            } finally {
                busy.value = false
            }
        }
    }, prefix, count, sheet, busy, last)
    Column(modifier.fillMaxSize()) {
        Title("Étiquettes", null, onBack)
        WhiteCard(Modifier.padding(horizontal = 16.dp)) { content() }
    }
}
