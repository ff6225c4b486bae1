/*
 * Renders the action buttons for one sale. A PDF button appears only when the sale's "label" flag
 * is true and opens that sale's 10x15 label. An "Emballe" button marks the sale as packed through
 * setPacked.
 */
package fr.torratec.assistant

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.json.JSONObject

@Composable
fun SaleButtons(
    sale: JSONObject,
    pdf: (String, String) -> Unit,
    setPacked: (JSONObject, Boolean) -> Unit,
) {
    if (sale.optBoolean("label")) {
        // Keying on pdf and sale gives the button a stable onClick across recompositions, rebuilt
        // only when either input changes.
        val onPdf = remember(pdf, sale) { { pdf("/api/labels/${str(sale, "transaction_id")}-10x15.pdf", labelName(sale)) } }
        OutlinedButton(onClick = onPdf) { Text("PDF") }
    }
    val onPacked = remember(setPacked, sale) { { setPacked(sale, true) } }
    Button(onClick = onPacked) { Text("Emballe") }
}
