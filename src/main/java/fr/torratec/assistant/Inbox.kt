/*
 * Compose screens for a message inbox and for one conversation. InboxScreen fetches the thread
 * list from /api/threads, sending only the category, unread and text filters to the server, then
 * filters the response locally by base account and platform. Tapping a row, or a request left in
 * shared.openThread, stores that thread in `open`, and the screen then shows ConversationScreen in
 * place of the list. Its back callback clears `open` and increments `tick`, which makes the list
 * load again. ConversationScreen loads the full thread, shows delivered and queued messages as
 * bubbles, and posts replies, offers on leboncoin threads, and camera photos after a confirmation
 * dialog; each successful post increments `reload` to fetch the thread again. The helpers near the
 * end read and write MutableState holders directly and run the same post flows as suspend
 * functions.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.clickable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import java.io.File
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextAlign

/** Couleur par catégorie (les clés ne sont pas traduites). */
private val CATEGORY_COLORS = mapOf(
    "litige" to red,
    "vente" to Color(0xFF2E7D32),
    "negociation" to Color(0xFFE08A1E),
    "question" to Color(0xFF3A6FD8),
    "favori" to Color(0xFFC2185B),
    "achat" to muted
)

/**
 * Draws a filled 10 dp circle: a fixed colour for the platform value "leboncoin" and Brand for any
 * other value, blank included. The caller's modifier comes first in the chain, so a caller can
 * give it a larger size, a background and padding that show as a ring around the dot.
 */
@Composable
private fun PlatformDot(platform: String, modifier: Modifier = Modifier) {
    // Any platform other than "leboncoin" gets the Torratec colour.
    val leboncoin = platform == "leboncoin"
    Box(
        modifier
            .size(10.dp)
            .background(
                if (leboncoin) Color(0xFFFF6E14) else Brand,
                CircleShape
            )
    )
}

/**
 * The filters come in two kinds. Category, unreadOnly and query are keys of the load effect and
 * trigger a new request; account and platform only refilter the last response. The filters use
 * rememberSaveable so they survive recreation. open, data, error, loading and tick use plain
 * remember, so they are reset.
 */
@Composable
fun InboxScreen(api: Api, shared: Shared, toast: (String) -> Unit, modifier: Modifier, onRead: () -> Unit) {
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    var account by rememberSaveable { mutableStateOf<String?>(null) }
    var platform by rememberSaveable { mutableStateOf<String?>(null) } // null = toutes les plateformes
    var unreadOnly by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // While this is non-null, the whole screen shows that conversation instead of the list; see
    // the early return below.
    var open by remember { mutableStateOf<JSONObject?>(null) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Only a trigger: incrementing it reruns the load effect because it is one of its keys. Its
    // value is read nowhere else.
    var tick by remember { mutableStateOf(0) }

    // Ouvre directement la conversation demandée.
    LaunchedEffect(shared.openThread) {
        // The request is copied into open and then cleared on the shared object, so it is handled
        // once. Because the effect is keyed on openThread, a new request from outside runs it
        // again.
        shared.openThread?.let { open = it; shared.openThread = null }
    }

    // (Re)charge la liste selon les filtres (requête texte anti-rebond).
    LaunchedEffect(category, unreadOnly, query, tick) {
        // Each change of a key cancels and restarts this effect, so while the user types only the
        // last keystroke survives the 350 ms wait and sends a request. When the query is empty,
        // loading starts at once.
        if (query.isNotEmpty()) delay(350)
        loading = true
        // Example: category "vente", unreadOnly true and query " bob " give
        // "category=vente&unread=1&q=" followed by Api.enc("bob"). With no filters set the string
        // is empty and the path ends in "?".
        val params = buildList {
            category?.let { add("category=$it") }
            if (unreadOnly) add("unread=1")
            if (query.isNotBlank()) add("q=${Api.enc(query.trim())}")
        }.joinToString("&")
        // Only ApiError is caught. Its message goes to the banner, and the previous data stays so
        // the old list remains visible. The finally block clears loading on success, on error and
        // when the effect is cancelled by a newer key.
        try {
            data = api.get("/api/threads?$params")
            error = null
        } catch (e: ApiError) { error = e.message } finally { loading = false }
    }

    // This return skips everything below, so the list and its chips are not composed while a
    // conversation is open. The back callback runs onRead first, then closes the conversation,
    // then increments tick so the list is fetched again with fresh read states.
    open?.let { o ->
        ConversationScreen(api, o, toast, modifier, onBack = { onRead(); open = null; tick++ })
        return
    }

    val d = data
    // Account and platform are applied only here, after the response, so changing them needs no
    // request. A thread with a blank platform counts as "torratec", both for this filter and for
    // the platforms set below.
    val allThreads = d?.optJSONArray("threads").objects()
    // Filtrage local par compte de base.
    val threads = allThreads
        .filter { account == null || baseAccount(it.str("account")) == account }
        // Filtre plateforme (compat : conversation sans champ = torratec).
        .filter { platform == null || it.str("platform").ifBlank { "torratec" } == platform }
    // Missing objects become empty JSON, so the chip row simply has no category chips and the
    // pills fall back to raw keys.
    val counts = d?.optJSONObject("counts") ?: JSONObject()
    val labels = d?.optJSONObject("labels") ?: JSONObject()
    // Built from allThreads rather than the filtered list, so the other account chips stay on
    // screen while one account is selected. toSortedSet removes duplicates and sorts the names.
    val accounts = allThreads.map { baseAccount(it.str("account")) }.toSortedSet().toList()
    // Also taken from the unfiltered threads; a size above one is enough to show the platform
    // chips.
    val platforms = allThreads.map { it.str("platform").ifBlank { "torratec" } }.toSet()

    Column(modifier.fillMaxSize()) {
        // The subtitle stays null until the first response arrives. Total and unread are the
        // server's figures, so they ignore the local account and platform filters.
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
            // "Toutes" is selected only when neither category nor unread is set. Tapping it clears
            // those two filters but leaves account, platform and query as they are.
            FilterChip(category == null && !unreadOnly,
                { category = null; unreadOnly = false }, { Text("Toutes") })
            FilterChip(unreadOnly,
                { unreadOnly = !unreadOnly }, { Text("Non lues") })
            // One chip per key of counts, in the order the JSON object yields them. The label is
            // labels[key] or the key with its first letter uppercased, followed by the count; key
            // "vente" with no label and a count of 3 shows "Vente 3". Tapping the selected chip
            // clears the category.
            counts.keys().asSequence().toList().forEach { key ->
                FilterChip(category == key, { category = if (category == key) null else key },
                    { Text("${labels.str(key).ifBlank { key.replaceFirstChar { it.uppercase() } }} ${counts.optInt(key)}") })
            }
        }

        // Au-dessus uniquement s'il y a le choix (plateforme ou plusieurs comptes).
        if (accounts.size > 1 || account != null || platforms.size > 1) {
            // The row also stays visible while an account is selected, so a filter that left
            // nothing to show can still be cleared. The selected account is added to the list
            // before distinct(), so its chip remains even when no loaded thread has that account
            // any more.
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Filtre plateforme (visible s'il y a plusieurs réseaux ou un filtre actif).
                if (platforms.size > 1 || platform != null) {
                    // Once shown, both platform chips appear together, even if the data holds only
                    // one platform. Each chip switches between its own value and null.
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

        // Pulling increments tick, which reruns the load effect. The indicator follows loading,
        // which that effect sets, so it also appears during reloads caused by filter changes.
        PullToRefreshBox(loading, { tick++ }, Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // The empty placeholder needs a response first. Before the first load, or when the
                // first load failed, the list is blank instead.
                if (data != null && threads.isEmpty()) item { Empty(ic = Icons.Outlined.Forum) }
                // Lazy list keys must be unique. Joining the account to the conversation id keeps
                // the same id under two accounts apart.
                items(threads,
                    key = { it.str("account") + it.str("conversation_id") }) { t ->
                    val isLeboncoin = t.str("platform").ifBlank { "torratec" } == "leboncoin"
                    // A blank category is treated as "achat" for both the stripe colour and the
                    // pill.
                    val cat = t.str("category").ifBlank { "achat" }
                    ListCard(modifier = Modifier.fillMaxWidth(), onClick = {
                        open = t
                    }) {
                         // Avatar : photo du pseudo (leboncoin) ou liseré de catégorie
                         Box(Modifier.padding(end = 12.dp), contentAlignment = Alignment.BottomEnd) {
                             val avatarUrl = t.str("avatar")
                             // A photo is shown only for leboncoin threads with a non-blank avatar
                             // URL. Any other thread, including a leboncoin one without an avatar,
                             // gets a category stripe; an unknown category is drawn muted.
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
                             // Placed at the bottom-end corner of the avatar box and pushed 3 dp
                             // outward. Its dark background and 2 dp padding frame the dot.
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
                             // Joins the non-blank parts with " · ": item title, then last_text or
                             // else last_action, then the short date. With item_title "Vélo", a
                             // blank last_text and last_action "offre", the line starts "Vélo ·
                             // offre".
                             Text(
                                 listOfNotNull(
                                     t.str("item_title").takeIf { it.isNotBlank() },
                                     t.str("last_text").takeIf { it.isNotBlank() } ?: t.str("last_action"),
                                     t.str("last_date").takeIf { it.isNotBlank() }?.let { shortWhen(it) }
                                 ).joinToString(" · "),
                                 color = muted, style = MaterialTheme.typography.bodySmall,
                                 maxLines = 1, overflow = TextOverflow.Ellipsis
                             )
                         }
                         // Shows the server label for the category when there is one; otherwise
                         // the raw key.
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

/**
 * Each accessor pair below reads or writes one MutableState holder. Writing a value that a
 * composable read during composition schedules a recomposition.
 */
private fun getCategory(category: MutableState<String?>): String? = category.value

private fun setCategory(category: MutableState<String?>, value: String?) {
    category.value = value
}

private fun getAccount(account: MutableState<String?>): String? = account.value

private fun setAccount(account: MutableState<String?>, value: String?) {
    account.value = value
}

private fun getPlatform(platform: MutableState<String?>): String? = platform.value

private fun setPlatform(platform: MutableState<String?>, value: String?) {
    platform.value = value
}

private fun getUnreadOnly(unreadOnly: MutableState<Boolean>): Boolean = unreadOnly.value

private fun setUnreadOnly(unreadOnly: MutableState<Boolean>, value: Boolean) {
    unreadOnly.value = value
}

private fun getQuery(query: MutableState<String?>): String? = query.value

private fun setQuery(query: MutableState<String?>, value: String?) {
    query.value = value
}

private fun getOpen(open: MutableState<JSONObject?>): JSONObject? = open.value

internal fun setOpen(open: MutableState<JSONObject?>, value: JSONObject?) {
    open.value = value
}

private fun getData(data: MutableState<JSONObject?>): JSONObject? = data.value

private fun setData(data: MutableState<JSONObject?>, value: JSONObject?) {
    data.value = value
}

private fun getError(error: MutableState<String?>): String? = error.value

private fun setError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun getLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun setLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun getTick(tick: MutableState<Int>): Int = tick.value

private fun setTick(tick: MutableState<Int>, value: Int) {
    tick.value = value
}

// Closes the open conversation, bumps the tick counter and notifies the caller.
private fun markReadAndRefresh(onRead: () -> Unit, open: MutableState<JSONObject?>, tick: MutableState<Int>) {
    // All three steps are plain state writes and a callback. Closing the conversation and the
    // reload triggered by the new tick take effect at the next recomposition, after onRead has
    // returned.
    setOpen(open, null)
    setTick(tick, getTick(tick) + 1)
    onRead()
}

// Selecting the already selected category clears the filter.
private fun toggleCategory(key: String, category: MutableState<String?>) {
    // With category "vente", key "vente" clears the filter and key "litige" selects "litige".
    setCategory(category, if (getCategory(category) == key) null else key)
}

// Selecting the already selected account clears the filter.
private fun toggleAccount(name: String, account: MutableState<String?>) {
    setAccount(account, if (getAccount(account) == name) null else name)
}

// Draws one inbox conversation row: photo, platform, contact, last message, category and account.
@Composable
private fun ThreadRow(api: Api, thread: JSONObject, labels: JSONObject, onClick: () -> Unit) {
    // The unread flag drives the tinted background, the bold name, the teal time and the trailing
    // dot. This row reads photo_url, opposite_login, last_message_at, title, last_sender and
    // last_preview from the thread.
    val unread = thread.optBoolean("unread")
    val kind = str(thread, "category")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .background(if (unread) Color(0xFFEFF7F5) else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank photo URL is passed as null instead of an empty string.
        NetImage(api, str(thread, "photo_url").ifBlank { null }, Modifier.size(52.dp), 12)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Threads with no platform are shown as Torratec.
                PlatformPill(str(thread, "platform").ifBlank { "torratec" })
                Spacer(Modifier.width(6.dp))
                Text(
                    str(thread, "opposite_login"),
                    fontWeight = if (unread) FontWeight.Bold else FontWeight.SemiBold,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Text(
                    shortWhen(str(thread, "last_message_at")),
                    fontSize = 12.sp,
                    color = if (unread) teal else muted,
                )
            }
            Text(clean(str(thread, "title")), color = muted, fontSize = 13.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only "me" adds the "Toi : " prefix. "system" and any other sender show the
                // preview alone.
                val who = when (str(thread, "last_sender")) {
                    "me" -> "Toi : "
                    "system" -> ""
                    else -> ""
                }
                Text(
                    who + clean(str(thread, "last_preview")),
                    fontSize = 14.sp,
                    fontWeight = if (unread) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Here a blank category shows no pill at all, and an unknown one is drawn in
                // muted.
                if (kind.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    val label = str(labels, kind).ifBlank { kind }
                    Pill(label, CATEGORY_COLORS[kind] ?: muted)
                }
            }
            // account tag
            Text(accountLabel(thread), fontSize = 11.sp, color = muted)
        }
        if (unread) {
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(9.dp).background(teal, CircleShape))
        }
    }
}

/**
 * A thread counts as leboncoin if its platform is "leboncoin" or its account ends in "-leboncoin".
 * It is then labelled baseAccount(account) + " · Leboncoin". Any other account, such as "shop", is
 * shown as it is.
 */
private fun accountLabel(thread: JSONObject): String {
    val platform = str(thread, "platform")
    val account = str(thread, "account")
    return if (platform == "leboncoin" || account.endsWith("-leboncoin")) {
        baseAccount(account) + " · Leboncoin"
    } else {
        account
    }
}

/** One conversation with its reply bar, an offer bar on leboncoin, and the photo confirmation. */
@Composable
fun ConversationScreen(api: Api, start: JSONObject, toast: (String) -> Unit, modifier: Modifier, onBack: () -> Unit) {
    // `start` is shown at once. The load effect then replaces it with the full thread from the
    // server, including its messages and queued entries.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Catches the system back gesture so it closes the conversation through onBack instead of
    // leaving the screen.
    BackHandler { onBack() }

    // Account and id come from `start`, not from the refreshed thread, so every endpoint below
    // targets the same conversation for as long as this screen is shown.
    val account = str(start, "account")
    val id = str(start, "conversation_id")
    // remember has no key, so `thread` keeps its value for as long as this composable stays in
    // composition, whatever `start` is passed later.
    var thread by remember { mutableStateOf(start) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // Incremented after each successful post; being the key of the load effect, it makes the
    // thread load again.
    var reload by remember { mutableStateOf(0) }
    val listState = rememberLazyListState()

    // A taken photo is only sent after confirmation. A single cache file is
    // reused for every shot.
    val photoFile = remember { File(context.cacheDir, "message-photo.jpg") }
    // A non-null value shows the confirmation dialog. It is set only when the camera reports
    // success and the file is not empty.
    var shot by remember { mutableStateOf<File?>(null) }
    var uploading by remember { mutableStateOf(false) }
    // TakePicture writes into the given URI and returns whether it succeeded. The length check
    // also rejects a success that left a zero-byte file.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && photoFile.length() > 0L) shot = photoFile
    }
    // The old file is deleted first, so a previous shot cannot pass the length check. The camera
    // writes through a FileProvider content URI whose authority is packageName + ".photos"; that
    // authority has to match a provider declared in the manifest.
    val launchCamera = {
        photoFile.delete()
        takePicture.launch(
            FileProvider.getUriForFile(context, "${context.packageName}.photos", photoFile)
        )
    }
    // Used only when the permission is not yet granted. A grant opens the camera straight away,
    // and a refusal shows a toast.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else toast("L'appareil photo a besoin de ton accord.")
    }

    // Runs on first composition and after each increment of reload. On failure the thread already
    // on screen is kept and only a toast is shown.
    LaunchedEffect(reload) {
        runCatching {
            api.get("/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}")
        }
            .onSuccess { thread = it }
            .onFailure { toast(it.message ?: "Conversation illisible") }
    }

    // Both lists are derived again from `thread` at every recomposition, so they follow each
    // reload.
    val messages = thread.optJSONArray("messages").objects()
    val queued = thread.optJSONArray("queued").objects()
    // Threads without `platform` fall back on the account's suffix.
    val platform = str(thread, "platform").ifBlank {
        // Example: with a blank platform, account "shop-leboncoin" gives "leboncoin" and account
        // "shop" gives "torratec".
        if (account.endsWith("-leboncoin")) "leboncoin" else "torratec"
    }
    // Decides whether the offer bar appears and which label the open-on-site icon gets.
    val lbc = platform == "leboncoin"
    // The last price the other side offered, so it can be accepted in one tap.
    val lastOffer = messages.lastOrNull {
        // Searches from the newest message backwards and takes the newest message from "them" with
        // a price, skipping the user's own offers. For prices them 50, me 45, them 48 the result
        // is "48".
        str(it, "sender") == "them" && str(it, "price").isNotBlank()
    }?.let { str(it, "price") }
    var offer by remember { mutableStateOf("") }
    // sending is set inside the coroutine and reset after either outcome, and the offer buttons
    // are disabled while it is true. A failure keeps the typed price so it can be sent again.
    val sendOffer: (JSONObject) -> Unit = { given: JSONObject ->
        scope.launch {
            sending = true
            runCatching {
                api.post(
                    "/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}/offers",
                    given,
                )
            }
                .onSuccess {
                    offer = ""
                    toast("Offre envoyée.")
                    reload++
                }
                .onFailure { toast(it.message ?: "L'envoi a échoué") }
            sending = false
        }
    }

    // Keyed on the two list sizes, so the list scrolls to the end on the first load and whenever
    // the number of messages or queued entries changes, not on every reload. It does nothing while
    // there are no delivered messages.
    LaunchedEffect(messages.size, queued.size) {
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size + queued.size)
    }

    // imePadding lifts the reply and offer bars above the on-screen keyboard.
    Column(modifier = modifier.fillMaxSize().imePadding()) {
        Title(str(thread, "opposite_login"),
            "${clean(str(thread, "title"))} · ${accountLabel(thread)}", onBack) {
            PlatformPill(platform)
            // Opens this conversation on the site of its platform, using the conversation id.
            IconButton({ openThreadOnSite(context, platform, id) }) {
                Icon(Icons.AutoMirrored.Outlined.Send, if (lbc) "Ouvrir sur leboncoin" else "Ouvrir sur Torratec")
            }
        }
        HorizontalDivider(color = line)
        // weight(1f) gives the message list all the height left between the header and the bottom
        // bars.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Messages still waiting to be sent come after the delivered ones.
            items(messages) { m -> ChatBubble(m, api) }
            // Queued entries are marked pending.
            items(queued.size) { i -> ChatBubble(queued[i], api, pending = true) }
        }
        if (lbc) {
            // Leboncoin threads get a price field to make an offer or accept
            // the last one.
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Only digits, '.' and ',' are kept, so typing "12,5€" leaves "12,5". Text such as
                // "1.2.3" can still be entered, but it does not parse.
                OutlinedTextField(offer,
                    onValueChange = { offer = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                    modifier = Modifier.width(96.dp), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    placeholder = { Text("Prix") })
                val asked = offer.replace(',', '.').toDoubleOrNull() ?: 0.0
                // The body shows the price as typed, through euros, while "price" carries the
                // parsed number.
                TextButton(
                    onClick = {
                        sendOffer(JSONObject().put(
                            "body", "Je vous fais une offre à ${euros(offer)}.",
                        ).put("price", offer.replace(',', '.').toDouble()))
                    },
                    enabled = asked > 0 && !sending,
                ) { Text("Proposer") }
                // Shown only when the other side has made an offer. It sends that exact price back
                // with an acceptance text.
                if (lastOffer != null) TextButton(
                    onClick = {
                        sendOffer(JSONObject().put(
                            "body", "J'accepte votre offre à ${euros(lastOffer)}.",
                        ).put("price", lastOffer.toDouble()))
                    },
                    enabled = !sending,
                ) { Text("Accepter ${euros(lastOffer)}", maxLines = 1) }
            }
        }
        // Reply bar: camera, text and send.
        Row(
            Modifier.fillMaxWidth().background(Color.White).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checks the camera permission first: if it is granted the camera opens directly,
            // otherwise the permission launcher asks and opens the camera on consent. The button
            // is disabled during an upload, so a new shot cannot replace the file being sent.
            IconButton(
                onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                    ) launchCamera() else askCamera.launch(Manifest.permission.CAMERA)
                },
                enabled = !uploading,
            ) { Icon(Icons.Default.PhotoCamera, contentDescription = "Photo") }
            // The field grows to at most five lines before it scrolls.
            OutlinedTextField(draft, onValueChange = { draft = it },
                modifier = Modifier.weight(1f), maxLines = 5,
                placeholder = { Text("Votre réponse") },
                shape = RoundedCornerShape(24.dp))
            // The body is read from draft when the coroutine runs. On success the draft is cleared
            // and the thread is loaded again, so a reply the server put in the queue appears as a
            // pending bubble; the "queued" flag only chooses the toast.
            IconButton(
                onClick = {
                    scope.launch {
                        sending = true
                        runCatching {
                            api.post("/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}/reply",
                                JSONObject().put("body", draft))
                        }.onSuccess {
                            draft = ""
                            if (it.optBoolean("queued", false)) {
                                toast("Une autre conversation a été envoyée depuis un autre appareil : votre message est en attente de reprise.")
                            } else toast("Envoyé")
                            reload++
                        }.onFailure { toast(it.message ?: "L'envoi a échoué") }
                        sending = false
                    }
                },
                enabled = draft.isNotBlank() && !sending,
            ) {
                // A muted tint shows that the button is inactive while the draft is blank.
                Icon(Icons.AutoMirrored.Outlined.Send, "Envoyer",
                    tint = if (draft.isBlank()) muted else teal)
            }
        }
    }

    // Confirm sends this shot; cancel deletes it.
    shot?.let { file ->
        AlertDialog(
            onDismissRequest = { if (!uploading) shot = null },
            title = { Text("Envoyer cette photo dans la conversation ?") },
            text = {
                val preview = remember(file.lastModified()) { uprightPreview(file) }
                preview?.let {
                    // The preview is remembered with file.lastModified() as its key. A new shot
                    // written to the same path therefore produces a new preview, and a failed
                    // decode shows no image.
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxWidth().height(320.dp),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { file.delete(); shot = null }, enabled = !uploading) {
                    // "Annuler" deletes the cached file and closes the dialog. Dismissing from
                    // outside only closes it, and not during an upload.
                    Text("Annuler")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        uploading = true
                        scope.launch {
                            // uploading is set in onClick before the coroutine starts, so both
                            // dialog buttons are disabled from the first tap. postFile sends the
                            // file under its own name.
                            runCatching {
                                api.postFile(
                                    "/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}/photos",
                                    file, file.name,
                                )
                            }.onSuccess {
                                if (it.optBoolean("queued", false)) {
                                    toast("Une autre conversation a été envoyée depuis un autre appareil : votre message est en attente de reprise.")
                                } else toast("Photo envoyée.")
                                // The file is deleted only after a successful upload. On failure
                                // the dialog stays open with the same file, so the upload can be
                                // tried again.
                                file.delete()
                                shot = null
                                reload++
                            }.onFailure { toast(it.message ?: "L'envoi de la photo a échoué") }
                            // Reset after either outcome, which makes the buttons usable again.
                            uploading = false
                        }
                    },
                    enabled = !uploading,
                ) { Text(if (uploading) "Envoi…" else "Envoyer") }
            },
        )
    }
}

/**
 * Each accessor below reads or writes one MutableState holder that ConversationScreen's state
 * could be passed through.
 */
private fun getThread(threadDelegate: MutableState<JSONObject?>): JSONObject? {
    return threadDelegate.value
}

private fun setThread(threadDelegate: MutableState<JSONObject?>, value: JSONObject?) {
    threadDelegate.value = value
}

internal fun getDraft(textDelegate: MutableState<String>): String {
    return textDelegate.value
}

internal fun setDraft(textDelegate: MutableState<String>, value: String) {
    textDelegate.value = value
}

private fun getSending(sendingDelegate: MutableState<Boolean>): Boolean {
    return sendingDelegate.value
}

internal fun setSending(sendingDelegate: MutableState<Boolean>, value: Boolean) {
    sendingDelegate.value = value
}

internal fun getReload(tickDelegate: MutableState<Int>): Int {
    return tickDelegate.value
}

internal fun setReload(tickDelegate: MutableState<Int>, value: Int) {
    tickDelegate.value = value
}

private fun getShot(capturedDelegate: MutableState<File?>): File? {
    return capturedDelegate.value
}

internal fun setShot(capturedDelegate: MutableState<File?>, value: File?) {
    capturedDelegate.value = value
}

internal fun setUploading(uploadingDelegate: MutableState<Boolean>, value: Boolean) {
    uploadingDelegate.value = value
}

internal fun getUploading(uploadingDelegate: MutableState<Boolean>): Boolean {
    return uploadingDelegate.value
}

/**
 * Deletes any previous shot, then asks the camera to write into photoFile through a FileProvider
 * URI with authority packageName + ".fileprovider". That authority has to match a provider
 * declared in the manifest.
 */
private fun startCamera(
    photoFile: File,
    takePicture: ManagedActivityResultLauncher<Uri?, Boolean>,
    context: Context
) {
    photoFile.delete()
    takePicture.launch(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile))
}

private fun getOffer(offerDelegate: MutableState<String>): String {
    return offerDelegate.value
}

internal fun setOffer(offerDelegate: MutableState<String>, value: String) {
    offerDelegate.value = value
}

/**
 * sending is set before the coroutine is launched, so the UI can disable its buttons before the
 * request starts. sendOfferJob resets it after either outcome.
 */
private fun startOffer(
    scope: CoroutineScope,
    sendingDelegate: MutableState<Boolean>,
    api: Api,
    accountName: String,
    conversationId: String,
    toast: Function1<String?, Unit>,
    offerDelegate: MutableState<String>,
    tickDelegate: MutableState<Int>,
    payload: JSONObject
) {
    setSending(sendingDelegate, true)
    scope.launch {
        sendOfferJob(api, accountName, conversationId, payload, toast, offerDelegate, tickDelegate, sendingDelegate)
    }
}

/**
 * Adds a "No messages" line when there are no delivered messages, even if some are queued. Then
 * come the delivered messages, followed by the queued ones drawn as pending.
 */
private fun messageItems(
    messages: List<JSONObject>,
    queued: List<JSONObject>,
    api: Api,
    lazyColumn: LazyListScope
) {
    if (messages.isEmpty()) {
        lazyColumn.item {
            Text("No messages")
        }
    }
    lazyColumn.items(messages) { msg ->
        ChatBubble(msg, api)
    }
    // Messages waiting to be sent are listed after the delivered ones
    lazyColumn.items(queued) { msg ->
        ChatBubble(msg, api, pending = true)
    }
}

private fun proposeOffer(
    sendOffer: Function1<JSONObject?, Unit>,
    offerDelegate: MutableState<String>
) {
    sendOffer(JSONObject().put("offer", getOffer(offerDelegate).replace(',', '.').toDouble()))
}

/**
 * Sends {"accept": number}. lastOffer is parsed exactly as it is, with no comma replacement.
 */
private fun acceptOffer(
    sendOffer: Function1<JSONObject?, Unit>,
    lastOffer: String
) {
    sendOffer(JSONObject().put("accept", lastOffer.toDouble()))
}

/**
 * Same pattern as startOffer: sending is set synchronously, then sendTextJob posts the reply and
 * resets the flag.
 */
private fun startReply(
    scope: CoroutineScope,
    sendingDelegate: MutableState<Boolean>,
    api: Api,
    accountName: String,
    conversationId: String,
    toast: Function1<String?, Unit>,
    textDelegate: MutableState<String>,
    tickDelegate: MutableState<Int>
) {
    setSending(sendingDelegate, true)
    scope.launch {
        sendTextJob(api, accountName, conversationId, toast, textDelegate, tickDelegate, sendingDelegate)
    }
}

// Decodes a downsampled preview and rotates it upright according to its EXIF orientation
private fun uprightPreview(file: File): Bitmap? {
    try {
        var bitmap: Bitmap?
        val src: Bitmap? = BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().also {
                // A sample size of 4 decodes at a quarter of the width and height, so a 4000×3000
                // photo gives a 1000×750 bitmap.
                it.inSampleSize = 4
            }
        )
        bitmap = src
        if (src != null) {
            var degrees: Float
            // A missing orientation tag reads as NORMAL. Values other than the three plain
            // rotations, such as the mirrored ones, fall to 0 degrees and leave the bitmap
            // unrotated.
            val orientation: Int = ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            degrees = if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                180.0f
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                90.0f
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) 270.0f else 0.0f
            if (degrees != 0.0f) {
                val matrix = Matrix().also {
                    it.postRotate(degrees)
                }
                // Builds a rotated, filtered copy. For 90 and 270 degrees the width and height
                // swap.
                bitmap = Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
            }
        }
        return bitmap
    } catch (_: Throwable) {
        // Any Throwable is caught, including a decode or EXIF failure or running out of memory,
        // and the dialog then shows no preview.
        return null
    }
}

// Bulle d'un message du chat : disposition selon l'expéditeur, offre, photos et heure.
@Composable
private fun Bubble(
    api: Api, sender: String, body: String, price: String,
    at: String, pending: Boolean, photos: List<String> = emptyList()
) {
    // A system message is drawn as a centred note with its body only; price and photos are
    // ignored.
    if (sender == "system") {
        // message système : pas une vraie bulle, juste une note centrée
        Text(
            body, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
            color = muted, fontSize = 12.sp, textAlign = TextAlign.Center
        )
        return
    }
    // The user's messages go to the right in teal, and a pending one uses a lighter teal; other
    // messages go to the left on white.
    val mine = sender == "me"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier
                .widthIn(max = 290.dp)
                .background(
                    if (mine) (if (pending) teal.copy(alpha = .55f) else teal) else Color.White,
                    RoundedCornerShape(18.dp)
                )
                .padding(horizontal = 14.dp, vertical = 9.dp)
        ) {
            // The offer line appears only when the message carries a price, and uses euros to
            // format it.
            if (price.isNotBlank()) Text(
                "Offre : ${euros(price)}",
                color = if (mine) Color.White else teal, fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
            // photos envoyées dans le chat, ouvertes dans le navigateur au clic
            val ctx = LocalContext.current
            // Each photo is 170 dp, and a tap opens its URL through openWeb.
            photos.forEach { ph -> NetImage(api, ph, Modifier.size(170.dp).padding(vertical = 2.dp).clickable { openWeb(ctx, ph) }) }
            // légende seulement si elle n'est pas juste le fichier (« Photo »)
            if (body.isNotBlank() && (photos.isEmpty() || body != "Photo"))
                // Example: body "Photo" with one photo is hidden as a plain file caption, while
                // "Voici" with one photo is shown. With no photos, any non-blank body is shown.
                Text(body, color = if (mine) Color.White else Color.Black, fontSize = 15.sp)
            Spacer(Modifier.height(2.dp))
            // heure du message ; « prévu » si pas encore envoyé
            Text(
                if (pending) "prévu ${shortWhen(at, inThread = true)}" else shortWhen(at, inThread = true),
                modifier = Modifier.align(Alignment.End),
                color = if (mine) Color.White.copy(.8f) else muted, fontSize = 11.sp
            )
        }
    }
}

// A message of the thread JSON drawn by Bubble.
@Composable
internal fun ChatBubble(msg: JSONObject, api: Api, pending: Boolean = false) =
    Bubble(api, str(msg, "sender"), str(msg, "body"), str(msg, "price"), str(msg, "created_at"), pending,
        strings(msg.optJSONArray("photos")))

/**
 * Does not set sending itself; the caller sets it, and this clears it after either outcome. On
 * success the offer field is cleared and tick is incremented so the thread loads again.
 */
internal suspend fun sendOfferJob(
    api: Api, account: String, id: String, payload: JSONObject, toast: (String?) -> Unit,
    offer: MutableState<String>, tick: MutableState<Int>, sending: MutableState<Boolean>,
) {
    runCatching { api.post("/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}/offers", payload) }
        .onSuccess { offer.value = ""; toast("Offre envoyée."); tick.value++ }
        .onFailure { toast(it.message ?: "L'envoi a échoué") }
    sending.value = false
}

/**
 * Posts text.value as it is when the request starts. On success the text is cleared, the "queued"
 * flag picks a shorter waiting toast, and tick is incremented so the thread loads again.
 */
internal suspend fun sendTextJob(
    api: Api, account: String, id: String, toast: (String?) -> Unit,
    text: MutableState<String>, tick: MutableState<Int>, sending: MutableState<Boolean>,
) {
    runCatching {
        api.post("/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}/reply", JSONObject().put("body", text.value))
    }.onSuccess {
        text.value = ""
        toast(if (it.optBoolean("queued", false)) "Votre message est en attente de reprise." else "Envoyé")
        tick.value++
    }.onFailure { toast(it.message ?: "L'envoi a échoué") }
    sending.value = false
}
