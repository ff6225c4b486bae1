/*
 * Lays out the home stats tab as a column of three equal-width rows, reading amounts through
 * money() and euros() and counts through optInt from the four JSON objects passed in.
 */
package fr.torratec.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Onglet stats de l'accueil : 3 rangées de 3 tuiles (CA/ventes du jour et stock, CA/marge/ventes du
 * mois, favoris/en ligne). `month` peut être null.
 */
@Composable
private fun HomeStatsContent(
    sales: JSONObject,
    stock: JSONObject,
    month: JSONObject?,
    favorites: JSONObject,
) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Every tile gets weight(1f), so the three tiles in a row share the width left after the
        // two 10 dp gaps equally.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Tile("CA du jour", euros(sales.money("today_revenue")), Modifier.weight(1f))
            Tile("ventes du jour", sales.optInt("today_count").toString(), Modifier.weight(1f))
            Tile("stock (prix)", euros(stock.money("value")), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // A null month falls back to 0.0 for amounts and 0 for the sales count, so this row
            // still renders three tiles.
            Tile("CA du mois", euros(month?.money("revenue") ?: 0.0), Modifier.weight(1f))
            Tile("marge du mois", euros(month?.money("margin") ?: 0.0), Modifier.weight(1f), teal)
            Tile("ventes du mois", (month?.optInt("sales") ?: 0).toString(), Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // org.json's optInt returns 0 for a missing or non-numeric key, so absent counters
            // display "0" instead of throwing.
            Tile("favoris 24 h", favorites.optInt("last_24h").toString(), Modifier.weight(1f))
            Tile("favoris 7 jours", favorites.optInt("last_7d").toString(), Modifier.weight(1f))
            // The online count comes from the stock object, not from favorites.
            Tile("en ligne", stock.optInt("active").toString(), Modifier.weight(1f))
        }
    }
}
