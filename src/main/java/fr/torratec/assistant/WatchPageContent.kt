/*
 * Draws one watch as a row with a title and status subtitle from its JSON fields, an on/off switch
 * and a run button. The switch and button handlers come from ToggleWatchHandler and
 * watchRunAction, both given act, api and watch. They are remembered against those three, so a new
 * watch object yields new handlers.
 */
package fr.torratec.assistant

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun WatchPageContent(
    watch: JSONObject,
    act: (suspend () -> Unit) -> Unit,
    api: Api
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column the space left after the switch and button, so long
        // text is cut off with an ellipsis.
        Column(Modifier.weight(1f)) {
            // A blank login falls back to the url as the title.
            val login = watch.str("login")
            Text(
                if (login.isBlank()) watch.str("url") else login,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Subtitle: only the parts that are present, separated by dots
            val subtitle = listOfNotNull(
                watch.optInt("online").takeUnless { watch.isNull("online") }?.let { online -> "$online en ligne" },
                watch.optInt("gone").takeUnless { watch.isNull("gone") }?.let { gone -> "$gone parties" },
                "toutes les ${watch.optInt("every_hours")} h",
                watch.str("last_run_at").takeUnless { it.isBlank() }?.let { last -> "lu " + shortWhen(last, true) }
            ).joinToString(" \u00b7 ")
            // With online 3, gone null, every_hours 6 and a blank last_run_at, this reads "3 en
            // ligne · toutes les 6 h". The hours part always shows, as 0 if missing.
            Text(subtitle, color = muted, fontSize = 12.sp)
        }
        // optBoolean yields false when "active" is missing or not a boolean.
        val active = watch.optBoolean("active")
        // checked is read from watch on each composition, and the switch keeps no state of its
        // own.
        Switch(
            checked = active,
            onCheckedChange = remember(act, api, watch) { ToggleWatchHandler(act, api, watch) }
        )
        IconButton(onClick = remember(act, api, watch) { watchRunAction(act, api, watch) }) {
            Icon(Icons.Default.PlayArrow, contentDescription = "Lancer")
        }
    }
}
