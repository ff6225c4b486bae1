package fr.torratec.assistant

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bulle d'un message du chat : disposition selon l'expéditeur, offre, photos et heure.
@Composable
private fun Bubble(
    api: Api, sender: String, body: String, price: String,
    at: String, pending: Boolean, photos: List<String> = emptyList()
) {
    // Messages from "system" skip the bubble, offer, photos and time entirely; the early return
    // keeps them out of the Row layout below.
    if (sender == "system") {
        // message système : pas une vraie bulle, juste une note centrée
        Text(
            body, modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp),
            color = muted, fontSize = 12.sp, textAlign = TextAlign.Center
        )
        return
    }
    // Only "me" aligns right; any other sender except "system" is shown left on white.
    val mine = sender == "me"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The pending fade applies only to own bubbles, but the "prévu" time prefix below shows
        // for any pending message.
        Column(
            modifier = Modifier
                .widthIn(max = 290.dp)
                .background(
                    if (mine) (if (pending) teal.copy(alpha = .55f) else teal) else Color.White,
                    RoundedCornerShape(18.dp)
                )
                .padding(horizontal = 14.dp, vertical = 9.dp)
        ) {
            // A blank price means no offer line.
            if (price.isNotBlank()) Text(
                "Offre : ${euros(price)}",
                color = if (mine) Color.White else teal, fontSize = 14.sp, fontWeight = FontWeight.Bold
            )
            // photos envoyées dans le chat, ouvertes dans le navigateur au clic
            val ctx = LocalContext.current
            photos.forEach { ph -> NetImage(api, ph, Modifier.size(170.dp).padding(vertical = 2.dp).clickable { openWeb(ctx, ph) }) }
            // légende seulement si elle n'est pas juste le fichier (« Photo »)
            if (body.isNotBlank() && (photos.isEmpty() || body != "Photo"))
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
