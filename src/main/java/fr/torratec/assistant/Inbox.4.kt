package fr.torratec.assistant

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/** One conversation with its reply bar, an offer bar on leboncoin, and the photo confirmation. */
@Composable
fun ConversationScreen(api: Api, start: JSONObject, toast: (String) -> Unit, modifier: Modifier, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    BackHandler { onBack() }

    val account = str(start, "account")
    val id = str(start, "conversation_id")
    // The thread passed in is shown at once and is then replaced by each fetched copy.
    var thread by remember { mutableStateOf(start) }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    val listState = rememberLazyListState()

    // A taken photo is only sent after confirmation. A single cache file is
    // reused for every shot.
    val photoFile = remember { File(context.cacheDir, "message-photo.jpg") }
    var shot by remember { mutableStateOf<File?>(null) }
    // This is separate from sending, so a photo upload does not disable the text reply, and a text
    // send does not block the camera.
    var uploading by remember { mutableStateOf(false) }
    // A success flag with an empty file is ignored, so the dialog never opens on an empty photo.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok && photoFile.length() > 0L) shot = photoFile
    }
    // The old file is deleted first, so the length check in the camera result only sees the new
    // shot. The authority must match a FileProvider declared for the app, or getUriForFile throws.
    val launchCamera = {
        photoFile.delete()
        takePicture.launch(
            FileProvider.getUriForFile(context, "${context.packageName}.photos", photoFile)
        )
    }
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCamera() else toast("L'appareil photo a besoin de ton accord.")
    }

    // This runs on first display and again each time reload is bumped after a successful send.
    // Until the first fetch returns, the thread passed in is shown.
    LaunchedEffect(reload) {
        runCatching {
            api.get("/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}")
        }
            .onSuccess { thread = it }
            .onFailure { toast(it.message ?: "Conversation illisible") }
    }

    val messages = thread.optJSONArray("messages").objects()
    val queued = thread.optJSONArray("queued").objects()
    // Threads without `platform` fall back on the account's suffix.
    val platform = str(thread, "platform").ifBlank {
        if (account.endsWith("-leboncoin")) "leboncoin" else "torratec"
    }
    val lbc = platform == "leboncoin"
    // The last price the other side offered, so it can be accepted in one tap.
    val lastOffer = messages.lastOrNull {
        // Only the latest message from the other side that carries a price counts. Later messages
        // without a price do not clear it.
        str(it, "sender") == "them" && str(it, "price").isNotBlank()
    }?.let { str(it, "price") }
    var offer by remember { mutableStateOf("") }
    val sendOffer: (JSONObject) -> Unit = { given: JSONObject ->
        scope.launch {
            // The offer buttons and the send button share this flag, so only one post runs at a
            // time.
            sending = true
            runCatching {
                api.post(
                    "/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}/offers",
                    given,
                )
            }
                .onSuccess {
                    // The price field is cleared only on success.
                    offer = ""
                    toast("Offre envoyée.")
                    reload++
                }
                .onFailure { toast(it.message ?: "L'envoi a échoué") }
            sending = false
        }
    }

    LaunchedEffect(messages.size, queued.size) {
        // The list jumps to the end whenever either count changes. The messages check means a
        // thread with only queued messages does not scroll.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size + queued.size)
    }

    Column(modifier = modifier.fillMaxSize().imePadding()) {
        Title(str(thread, "opposite_login"),
            "${clean(str(thread, "title"))} · ${accountLabel(thread)}", onBack) {
            PlatformPill(platform)
            IconButton({ openThreadOnSite(context, platform, id) }) {
                Icon(Icons.AutoMirrored.Outlined.Send, if (lbc) "Ouvrir sur leboncoin" else "Ouvrir sur Torratec")
            }
        }
        HorizontalDivider(color = Line)
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Messages still waiting to be sent come after the delivered ones.
            items(messages) { m ->
                val mine = str(m, "sender") == "me"
                // An empty time label gives an empty caption, with no check mark either.
                val time = Api.timeLabel(str(m, "created_at"))
                MessageRow(m, mine, api, pending = false,
                    caption = if (time.isEmpty()) "" else time + if (mine) " ✓" else "")
            }
            // Queued entries are always shown as the user's own messages and marked pending, with
            // a fixed caption.
            items(queued.size) { i ->
                MessageRow(queued[i], mine = true, api, pending = true,
                    caption = "En attente d'envoi…")
            }
        }
        if (lbc) {
            // Leboncoin threads get a price field to make an offer or accept
            // the last one.
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                OutlinedTextField(offer,
                    onValueChange = { offer = it.filter { c -> c.isDigit() || c == '.' || c == ',' } },
                    modifier = Modifier.width(96.dp), singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    placeholder = { Text("Prix") })
                val asked = offer.replace(',', '.').toDoubleOrNull() ?: 0.0
                TextButton(
                    onClick = {
                        sendOffer(JSONObject().put(
                            "body", "Je vous fais une offre à ${euros(offer)}.",
                        ).put("price", offer.replace(',', '.').toDouble()))
                    },
                    enabled = asked > 0 && !sending,
                ) { Text("Proposer") }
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
            IconButton(
                onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                    ) launchCamera() else askCamera.launch(Manifest.permission.CAMERA)
                },
                enabled = !uploading,
            ) { Icon(Icons.Default.PhotoCamera, contentDescription = "Photo") }
            OutlinedTextField(draft, onValueChange = { draft = it },
                modifier = Modifier.weight(1f), maxLines = 5,
                placeholder = { Text("Votre réponse") },
                shape = RoundedCornerShape(24.dp))
            IconButton(
                onClick = {
                    scope.launch {
                        sending = true
                        runCatching {
                            api.post("/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}/reply",
                                JSONObject().put("body", draft))
                        }.onSuccess {
                            // The draft is cleared only on success, so a failed send keeps the
                            // typed text.
                            draft = ""
                            // A true "queued" flag means the server held the message instead of
                            // sending it. It then shows under the queued list once the thread
                            // reloads.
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
                Icon(Icons.AutoMirrored.Outlined.Send, "Envoyer",
                    tint = if (draft.isBlank()) Muted else Teal)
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
                    Text("Annuler")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        uploading = true
                        scope.launch {
                            runCatching {
                                api.postFile(
                                    "/api/accounts/${Api.enc(account)}/threads/${Api.enc(id)}/photos",
                                    file, file.name,
                                )
                            }.onSuccess {
                                if (it.optBoolean("queued", false)) {
                                    toast("Une autre conversation a été envoyée depuis un autre appareil : votre message est en attente de reprise.")
                                } else toast("Photo envoyée.")
                                // The file is deleted and the dialog closed only on success; after
                                // a failure the shot stays so Envoyer can be tapped again.
                                file.delete()
                                shot = null
                                reload++
                            }.onFailure { toast(it.message ?: "L'envoi de la photo a échoué") }
                            uploading = false
                        }
                    },
                    enabled = !uploading,
                ) { Text(if (uploading) "Envoi…" else "Envoyer") }
            },
        )
    }
}
