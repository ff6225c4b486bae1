package fr.torratec.assistant

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Démarrage de l'appli : une Api, la file d'envoi des photos, puis l'écran (un état partagé neuf à chaque connexion). */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = Api(this)
        Outbox.start(api, applicationContext)
        // Sur le fil de l'interface : une coroutine peut reprendre ailleurs après un appel réseau (ainsi sous test).
        val toast: (String) -> Unit = { runOnUiThread { Toast.makeText(this, it, Toast.LENGTH_LONG).show() } }
        setContent { MaterialTheme { App(api, toast) } }
    }
}

@Composable
private fun App(api: Api, toast: (String) -> Unit) {
    var signedIn by remember { mutableStateOf(api.signedIn) }
    val shared = remember(signedIn) { Shared() }
    if (!signedIn) SignIn(api) { signedIn = true } else Main(api, shared, toast) { api.logout(); signedIn = false }
}

@Composable
private fun SignIn(api: Api, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var server by remember { mutableStateOf(api.baseUrl) }
    var email by remember { mutableStateOf(api.email) }
    var password by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Torratec Assistant", fontSize = 26.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(), label = { Text("Adresse du serveur") }, singleLine = true)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Mot de passe") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Button(onClick = {
            busy = true
            api.baseUrl = server
            scope.launch {
                try {
                    api.login(email, password)
                    onDone()
                } catch (e: ApiError) { error = e.message } finally { busy = false }
            }
        }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Se connecter") }
        OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(), label = { Text("ou la clé du téléphone") }, singleLine = true)
        OutlinedButton(onClick = { api.baseUrl = server; api.key = key; onDone() }, enabled = key.isNotBlank(),
            modifier = Modifier.fillMaxWidth()) { Text("Utiliser la clé") }
        ErrorBanner(error)
    }
}

/** Charge le tableau de bord dans l'état partagé (alertes, message, non-lus). */
suspend fun loadDashboard(api: Api, shared: Shared) {
    shared.loading = true
    try {
        val dashboard = api.get("/api/dashboard")
        shared.dashboard = dashboard
        shared.alerts = objects(dashboard.optJSONArray("alerts"))
        shared.mobileMessage = str(dashboard, "message")
        shared.unread = dashboard.optInt("unread")
        shared.error = null
    } catch (e: ApiError) { shared.error = e.message } finally { shared.loading = false }
}

@Composable
private fun Main(api: Api, shared: Shared, toast: (String) -> Unit, onSignOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    var tab by rememberSaveable { mutableStateOf(Tab.Home) }
    val refresh: () -> Unit = { scope.launch { loadDashboard(api, shared) } }
    LaunchedEffect(Unit) { loadDashboard(api, shared) }
    Scaffold(bottomBar = {
        NavigationBar {
            Tab.entries.forEach { t ->
                NavigationBarItem(tab == t, { tab = t }, label = { Text(t.label) }, icon = {
                    BadgedBox({ if (t == Tab.Inbox && shared.unread > 0) Badge { Text("${shared.unread}") } }) { Icon(t.icon, null) }
                })
            }
        }
    }) { padding ->
        val modifier = Modifier.padding(padding)
        when (tab) {
            Tab.Home -> Column(modifier) {
                ErrorBanner(shared.error)
                HomeScreen(api, shared, refresh, Modifier, onOpenThread = { shared.openThread = it; tab = Tab.Inbox })
            }
            Tab.Inbox -> InboxScreen(api, shared, toast, modifier, onRead = refresh)
            Tab.Add -> CameraScreen(api, toast, modifier)
            Tab.Dressing -> DressingScreen(api, modifier)
            Tab.More -> More(api, toast, modifier, onSignOut)
        }
    }
}

// Les pages du menu « Autre » qui ont un écran.
private val MENU = listOf(
    Page.Shipping to "Expéditions", Page.Sales to "Ventes", Page.SkuLabels to "Étiquettes",
    Page.Watch to "Dressings suivis", Page.Favorites to "Messages aux favoris", Page.Settings to "Réglages",
    Page.Agenda to "Agenda", Page.Status to "État", Page.Outbox to "Articles en attente",
)

@Composable
private fun More(api: Api, toast: (String) -> Unit, modifier: Modifier, onSignOut: () -> Unit) {
    var page by rememberSaveable { mutableStateOf(Page.Menu) }
    var settings by remember { mutableStateOf<SettingsPage?>(null) }
    var help by remember { mutableStateOf(false) }
    val back = { page = Page.Menu }
    BackHandler(page != Page.Menu, back)
    when (page) {
        Page.Menu -> LazyColumn(modifier.fillMaxSize()) {
            item { Title("Autre", api.email) }
            items(MENU) { (p, label) -> ListCard(Modifier.fillMaxWidth(), onClick = { page = p }) { Text(label) } }
            item { ListCard(Modifier.fillMaxWidth(), onClick = { help = true }) { Text("Demander de l'aide") } }
            item { ListCard(Modifier.fillMaxWidth(), onClick = onSignOut) { Text("Se déconnecter", color = red) } }
        }
        Page.Settings -> settings?.let { SettingsScreen(api, it, toast, modifier) { settings = null } }
            ?: LazyColumn(modifier.fillMaxSize()) {
                item { Title("Réglages", null, back) }
                items(SettingsPage.entries) { s ->
                    ListCard(Modifier.fillMaxWidth(), onClick = { settings = s }) {
                        Column { Text(s.title); Text(s.subtitle, color = muted, fontSize = 12.sp) }
                    }
                }
            }
        Page.Favorites -> SettingsScreen(api, SettingsPage.Favorites, toast, modifier, back)
        Page.Status -> StatusPage(api, modifier, back)
        Page.Agenda -> AgendaPage(api, modifier, back)
        Page.Watch -> WatchPage(api, toast, modifier, back)
        Page.Sales -> SalesPage(api, toast, modifier, back)
        Page.Shipping -> ShippingPage(api, toast, modifier, back)
        Page.SkuLabels -> SkuLabelsPage(api, toast, modifier, back)
        Page.Outbox -> OutboxPage(api, modifier, back)
        else -> {}
    }
    if (help) HelpDialog(api, toast) { help = false }
}

/** Demande d'aide : le texte part par sendTicket ; « Envoyer » reste éteint tant qu'il est vide. */
@Composable
private fun HelpDialog(api: Api, toast: (String) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Demander de l'aide") },
        text = {
            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), minLines = 3,
                placeholder = { Text("Décris ce qui ne va pas") })
        },
        confirmButton = {
            TextButton(onClick = {
                busy.value = true
                scope.launch { sendTicket(api, toast, onClose, text, busy) }
            }, enabled = text.value.isNotBlank() && !busy.value) { Text("Envoyer") }
        },
        dismissButton = { TextButton(onClose) { Text("Annuler") } },
    )
}
