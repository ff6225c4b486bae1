/*
 * Renders one sale as a row: title and details on the left, price and optional margin on the
 * right, then a button that passes a PDF path and file name to the caller's pdf callback. Every
 * value is read from the sale JSON through str, and nothing is kept between recompositions.
 */
package fr.torratec.assistant

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Contenu d'une vente : titre, détails, prix, marge éventuelle et bouton du bordereau. */
@Composable internal fun SaleRowContent(sale: JSONObject, pdf: (String, String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives this column all remaining width, so the price column keeps its natural
        // width at the right edge.
        Column(Modifier.weight(1f)) {
            Text(clean(sale.str("title")), fontWeight = FontWeight.Medium, fontSize = 14.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // listOfNotNull drops null entries, so a blank step (turned into null) adds no
            // trailing " · " separator.
            Text(
                listOfNotNull(sale.str("sku"), sale.str("account"),
                    shortWhen(sale.str("sold_at")),
                    sale.str("step").takeIf { it.isNotBlank() }).joinToString(" · "),
                color = muted, fontSize = 12.sp
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(euros(sale.str("price")), fontWeight = FontWeight.Bold)
            // The margin line appears only when the field is non-blank.
            sale.str("margin").takeIf { it.isNotBlank() }?.let {
                Text("marge ${euros(it)}", color = teal, fontSize = 12.sp)
            }
        }
    }
    Spacer(Modifier.height(6.dp))
    // With id 42 and sku A1, pdf receives "/api/sales/42/bordereau.pdf" and "bordereau-A1.pdf".
    OutlinedButton(
        onClick = { pdf("/api/sales/${sale.str("id")}/bordereau.pdf",
            "bordereau-${sale.str("sku")}.pdf") }
    ) { Text("Former le bordereau", fontSize = 12.sp) }
}
