/*
 * Adds a list item holding a form to follow a Torratec dressing by its URL and a check interval in
 * minutes. Both text fields write into caller-owned url and every states. The button hands act a
 * suspend block that posts both values, then clears the URL and shows a toast.
 */
package fr.torratec.assistant

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject

fun LazyListScope.WatchPageItem(
    url: MutableState<String>, every: MutableState<String>,
    act: (suspend () -> Unit) -> Unit,
    api: Api, toast: (String) -> Unit,
) = item {
    WhiteCard(Modifier.padding(horizontal = 16.dp)) {
        Text("Suivre un dressing", fontWeight = FontWeight.SemiBold)
        OutlinedTextField(url.value, { url.value = it }, label = { Text("URL du dressing Torratec") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only digits are kept for the check interval
            OutlinedTextField(every.value, { v -> every.value = v.filter { it.isDigit() } },
                label = { Text("Vérifier toutes les (min)") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            // This is a plain case-sensitive substring test, so any text containing "torratec"
            // enables the button.
            Button(enabled = url.value.contains("torratec"), onClick = {
                act {
                    // A blank interval gives null from toIntOrNull and falls back to 10, as does a
                    // digit run too big for Int, such as "99999999999".
                    api.post("/api/watches", JSONObject().put("url", url.value).put("interval_min", every.value.toIntOrNull() ?: 10))
                    // These run after post in the same block, so the field clears only once post
                    // has returned.
                    url.value = "";                    toast("Dressing suivi ✓")
                }
            }) { Text("Suivre") }
        }
    }
}
