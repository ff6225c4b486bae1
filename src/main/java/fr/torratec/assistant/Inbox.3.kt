package fr.torratec.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// Draws one inbox conversation row: photo, platform, contact, last message, category and account.
@Composable
private fun ThreadRow(api: Api, thread: JSONObject, labels: JSONObject, onClick: () -> Unit) {
    // A missing "unread" field reads as false; this flag drives the tint, bold text, time color
    // and dot.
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
        // A blank photo_url is passed as null instead of an empty URL.
        NetImage(api, str(thread, "photo_url").ifBlank { null }, Modifier.size(52.dp), 12)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Threads with no platform are shown as Torratec.
                PlatformPill(str(thread, "platform").ifBlank { "torratec" })
                Spacer(Modifier.width(6.dp))
                // The weight lets a long login ellipsize while the time keeps its full width.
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
                // Only messages from "me" get the "Toi : " prefix; "system" and any other sender
                // show the preview alone.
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
                if (kind.isNotBlank()) {
                    Spacer(Modifier.width(6.dp))
                    // A category missing from labels shows its raw key, and an unknown key gets
                    // the muted color.
                    val label = str(labels, kind).ifBlank { kind }
                    Chip(label, CATEGORY_COLORS[kind] ?: muted)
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
 * Leboncoin rows are detected by platform or by an account ending in "-leboncoin", and show
 * baseAccount(account) plus " · Leboncoin"; every other row shows the account as is.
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
