package fr.torratec.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Couleur par catégorie (les clés ne sont pas traduites). */
private val CATEGORY_COLORS = mapOf(
    "litige" to Color(0xFFB3261E),
    "vente" to Color(0xFF2E7D32),
    "negociation" to Color(0xFFE08A1E),
    "question" to Color(0xFF3A6FD8),
    "favori" to Color(0xFFC2185B),
    "achat" to muted
)

@Composable
private fun PlatformDot(platform: String, modifier: Modifier = Modifier) {
    // Any platform other than "leboncoin" gets the Torratec colour.
    val leboncoin = platform == "leboncoin"
    Box(
        modifier
            .size(10.dp)
            .background(
                if (leboncoin) Color(0xFFFF6E14) else Color(0xFF09B1BA),
                CircleShape
            )
    )
}

@Composable
fun InboxScreen(api: Api, shared: Shared, toast: (String) -> Unit, modifier: Modifier, onRead: () -> Unit) {
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    var account by rememberSaveable { mutableStateOf<String?>(null) }
    var platform by rememberSaveable { mutableStateOf<String?>(null) } // null = toutes les plateformes
    var unreadOnly by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Kept with remember rather than rememberSaveable, so an open conversation is not restored
    // when the activity is recreated.
    var open by remember { mutableStateOf<JSONObject?>(null) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Bumping tick forces a reload without changing any filter, from pull-to-refresh or from
    // returning from a conversation.
    var tick by remember { mutableStateOf(0) }

    // Ouvre directement la conversation demandée.
    LaunchedEffect(shared.openThread) {
        // Clearing openThread consumes the request so it opens only once. The effect restarts on
        // the null key but then does nothing.
        shared.openThread?.let { open = it; shared.openThread = null }
    }

    // (Re)charge la liste selon les filtres (requête texte anti-rebond).
    LaunchedEffect(category, unreadOnly, query, tick) {
        // LaunchedEffect cancels the running block whenever a key changes, so this delay makes
        // typing send one request only after a 350 ms pause. An empty query reloads without
        // waiting.
        if (query.isNotEmpty()) delay(350)
        loading = true
        val params = buildList {
            category?.let { add("category=$it") }
            if (unreadOnly) add("unread=1")
            // A query of only spaces still waits for the delay but sends no q parameter. The text
            // is trimmed before it is encoded.
            if (query.isNotBlank()) add("q=${Api.enc(query.trim())}")
        }.joinToString("&")
        // On an ApiError the previous data stays on screen under the error banner. finally also
        // clears loading when the effect is cancelled by a newer key.
        try {
            data = api.get("/api/threads?$params")
            error = null
        } catch (e: ApiError) { error = e.message } finally { loading = false }
    }

    // The conversation replaces the whole list. Going back bumps tick so the list and unread
    // counts are fetched again.
    open?.let { o ->
        ConversationScreen(api, o, toast, modifier, onBack = { onRead(); open = null; tick++ })
        return
    }

    val d = data
    val allThreads = d?.optJSONArray("threads").objects()
    // Filtrage local par compte de base.
    val threads = allThreads
        .filter { account == null || baseAccount(it.str("account")) == account }
        // Filtre plateforme (compat : conversation sans champ = torratec).
        .filter { platform == null || it.str("platform").ifBlank { "torratec" } == platform }
    // Without counts or labels the category chips disappear and pills fall back to the raw key.
    val counts = d?.optJSONObject("counts") ?: JSONObject()
    val labels = d?.optJSONObject("labels") ?: JSONObject()
    // Derived from all threads, not the filtered ones, so the account chips stay while one account
    // is selected.
    val accounts = allThreads.map { baseAccount(it.str("account")) }.toSortedSet().toList()
    val platforms = allThreads.map { it.str("platform").ifBlank { "torratec" } }.toSet()

    Column(modifier.fillMaxSize()) {
        Title("Messagerie", d?.let { "${it.optInt("total")} conversations · ${it.optInt("unread")} non lues" })

        OutlinedTextField(
            query, { query = it },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Rechercher un message, un pseudo…") },
            leadingIcon = { Icon(Icons.Outlined.Search, null) },
            singleLine = true, shape = RoundedCornerShape(50)
        )

        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selecting "Toutes" resets category and unread only. Account and platform filters are
            // kept.
            FilterChip(category == null && !unreadOnly,
                { category = null; unreadOnly = false }, { Text("Toutes") })
            FilterChip(unreadOnly,
                { unreadOnly = !unreadOnly }, { Text("Non lues") })
            // One chip per key in counts. The label comes from labels, or the key with its first
            // letter capitalised. A second click on the selected chip clears the category.
            counts.keys().asSequence().toList().forEach { key ->
                FilterChip(category == key, { category = if (category == key) null else key },
                    { Text("${labels.str(key).ifBlank { key.replaceFirstChar { it.uppercase() } }} ${counts.optInt(key)}") })
            }
        }

        // Au-dessus uniquement s'il y a le choix (plateforme ou plusieurs comptes).
        if (accounts.size > 1 || account != null || platforms.size > 1) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Filtre plateforme (visible s'il y a plusieurs réseaux ou un filtre actif).
                if (platforms.size > 1 || platform != null) {
                    FilterChip(platform == "torratec",
                        { platform = if (platform == "torratec") null else "torratec" },
                        { Text("Torratec") },
                        leadingIcon = { PlatformDot("torratec") })
                    FilterChip(platform == "leboncoin",
                        { platform = if (platform == "leboncoin") null else "leboncoin" },
                        { Text("leboncoin") },
                        leadingIcon = { PlatformDot("leboncoin") })
                }
                // Un compte derrière chaque onglet.
                FilterChip(account == null, { account = null }, { Text("Tous") })
                (accounts + listOfNotNull(account)).distinct().forEach { a ->
                    FilterChip(account == a, { account = if (account == a) null else a }, { Text(a) })
                }
            }
        }

        ErrorBanner(error)

        PullToRefreshBox(loading, { tick++ }, Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // The empty state needs a completed load, so nothing shows before the first
                // response.
                if (data != null && threads.isEmpty()) item { Empty(ic = Icons.Outlined.Forum) }
                items(threads,
                    key = { it.str("account") + it.str("conversation_id") }) { t ->
                    val isLeboncoin = t.str("platform").ifBlank { "torratec" } == "leboncoin"
                    // A missing category counts as "achat", which is drawn in the muted colour.
                    val cat = t.str("category").ifBlank { "achat" }
                    ListCard(modifier = Modifier.fillMaxWidth(), onClick = {
                        open = t
                    }) {
                         // Avatar : photo du pseudo (leboncoin) ou liseré de catégorie
                         Box(Modifier.padding(end = 12.dp), contentAlignment = Alignment.BottomEnd) {
                             val avatarUrl = t.str("avatar")
                             if (isLeboncoin && avatarUrl.isNotBlank()) {
                                 AsyncImage(
                                     model = avatarUrl,
                                     contentDescription = "Avatar" ,
                                     contentScale = ContentScale.Crop,
                                     modifier = Modifier
                                         .size(46.dp)
                                         .clip(CircleShape)
                                         .background(Color(0xFF2A2A2A))
                                 )
                             } else {
                                 // Torratec : liseré de la catégorie.
                                 val stripeColor = CATEGORY_COLORS[cat] ?: muted
                                 Box(
                                     Modifier
                                         .size(width = 8.dp, height = 46.dp)
                                         .background(stripeColor, RoundedCornerShape(50))
                                 )
                             }
                             // The badge is pushed 3 dp past the bottom-end corner. The dark
                             // background with 2 dp padding draws a ring around the dot.
                             PlatformDot(
                                 if (isLeboncoin) "leboncoin" else "torratec",
                                 Modifier
                                     .size(16.dp)
                                     .offset(3.dp, 3.dp)
                                     .background(dark, CircleShape)
                                     .padding(2.dp)
                             )
                         }
                         Column(Modifier.weight(1f)) {
                             Row(verticalAlignment = Alignment.CenterVertically) {
                                 Text(
                                     t.str("other_user").ifBlank { "—" },
                                     style = MaterialTheme.typography.titleSmall,
                                     maxLines = 1, overflow = TextOverflow.Ellipsis,
                                     modifier = Modifier.weight(1f)
                                 )
                                 if (t.optBoolean("unread")) {
                                     Spacer(Modifier.width(6.dp))
                                     Box(Modifier.size(8.dp).background(Brand, CircleShape))
                                 }
                             }
                             Text(
                                 listOfNotNull(
                                     t.str("item_title").takeIf { it.isNotBlank() },
                                     t.str("last_text").takeIf { it.isNotBlank() } ?: t.str("last_action"),
                                     t.str("last_date").takeIf { it.isNotBlank() }?.let { relTime(it) }
                                 ).joinToString(" · "),
                                 color = muted, style = MaterialTheme.typography.bodySmall,
                                 maxLines = 1, overflow = TextOverflow.Ellipsis
                             )
                         }
                         Pill(
                             labels.str(cat).ifBlank { cat },
                             CATEGORY_COLORS[cat] ?: muted
                         )
                     }
                 }
             }
         }
     }
}
