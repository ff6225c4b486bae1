/*
 * A Compose form for choosing a label prefix, a label count and a print format, then asking for a
 * print. Every value lives in MutableState objects passed in from outside, so invoke() only reads
 * and writes that shared state on each recomposition. Pressing the button packs the prefix and
 * count into a JSONObject and hands it to onPrint. busy and last are only read here.
 */
package fr.torratec.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.util.Locale

// --- imprimer de nouvelles étiquettes (préfixe, nombre, format) ---

internal class SkuLabelsContent(
    private val onPrint: (JSONObject) -> Unit,
    private val prefix: MutableState<String>,
    private val count: MutableState<String>,
    private val sheet: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val last: MutableState<String?>,
) {
    /**
     * The invoke operator lets an instance be called like a composable function, for example
     * content().
     */
    @Composable
    operator fun invoke() {
        Text("Nouvelles étiquettes", fontWeight = FontWeight.SemiBold)
        Text("Les numéros suivent les derniers utilisés ou imprimés : jamais deux fois le même.", color = muted, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        Row(Modifier, Arrangement.spacedBy(8.dp), Alignment.Top) {
        // Each preset chip overwrites the prefix. A chip shows as selected only when the current
        // prefix matches it exactly.
        listOf("LV", "LHH", "LLV").forEach { p ->
            FilterChip(selected = prefix.value == p, onClick = { prefix.value = p }, label = { Text(p) })
        }
    }
        Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
        // Typed text is upper-cased with Locale.ROOT, stripped to letters and cut to 3 characters.
        // For example, "lv-2x" becomes "LVX".
        OutlinedTextField(
            value = prefix.value, onValueChange = { prefix.value = it.uppercase(Locale.ROOT).filter { c -> c.isLetter() }.take(3) },
            modifier = Modifier.weight(1f), label = { Text("2 ou 3 lettres") },
            singleLine = true,
        )
        Spacer(Modifier.width(10.dp))
        // Only digits are kept, up to 3 of them, so the count ranges from empty to "999".
        OutlinedTextField(
            value = count.value, onValueChange = { count.value = it.filter { c -> c.isDigit() }.take(3) },
            modifier = Modifier.weight(1f), label = { Text("Nb d'étiquettes") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }
        Row(Modifier.padding(top = 6.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
        // The two chips act as one boolean toggle, so exactly one of them is selected at a time.
        FilterChip(selected = !sheet.value, onClick = { sheet.value = false }, label = { Text("Étiquettes individuelles") })
        FilterChip(selected = sheet.value, onClick = { sheet.value = true }, label = { Text("Planche A4 (autocollants)") })
    }
        Spacer(Modifier.height(8.dp))
        // The button is disabled while busy, or when the prefix has fewer than 2 letters, or the
        // count is empty or "0". An enabled button therefore always has 1 to 3 digits for toInt()
        // to parse.
        val canPrint = !busy.value && prefix.value.length >= 2 && (count.value.toIntOrNull() ?: 0) > 0
        Button(
            onClick = { onPrint(JSONObject().put("prefix", prefix.value).put("count", count.value.toInt())) },
            modifier = Modifier.fillMaxWidth(), enabled = canPrint,
        ) { Text(if (busy.value) "Impression…" else "Imprimer ${count.value} étiquettes") }
        // This line appears only when last is non-null.
        last.value?.let { Text("Dernières imprimées : $it", color = teal, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
    }
}
