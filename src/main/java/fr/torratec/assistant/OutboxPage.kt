package fr.torratec.assistant

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Les articles photographiés qui attendent d'être envoyés au serveur. */
@Composable
fun OutboxPage(api: Api, modifier: Modifier, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val waiting by Outbox.waiting.collectAsState()
    val running by Outbox.running.collectAsState()
    val local by Outbox.local.collectAsState()
    val articles = remember(waiting, running) { Outbox.articles(context) }
    LazyColumn(modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Title("Articles en attente", "$waiting en attente", onBack) }
        item {
            WhiteCard(Modifier.padding(horizontal = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Garder sur le téléphone", Modifier.weight(1f))
                    Switch(local, { Outbox.setLocal(context, api, it) })
                }
                Button({ scope.launch { Outbox.flush(api, context) } }, enabled = !running && waiting > 0) {
                    Text(if (running) "Envoi…" else "Envoyer maintenant")
                }
            }
        }
        items(articles, key = { it.name }) { article ->
            WhiteCard(Modifier.padding(horizontal = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(article.name, Modifier.weight(1f))
                    Text("${Outbox.photos(article).size} photos", color = muted, fontSize = 13.sp)
                    IconButton({ Outbox.remove(article, context) }) { Icon(Icons.Outlined.Delete, "Retirer") }
                }
            }
        }
    }
}
