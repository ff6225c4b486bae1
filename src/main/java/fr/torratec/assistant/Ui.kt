/*
 * Shared colours and small stateless Compose pieces that the screens put together: a header row,
 * an error strip, white cards, per-account colour dots, an empty-state placeholder, rounded labels
 * and a server image. Callers pass in everything these pieces show, so none of them fetches or
 * holds data. NetImage is the only one with state: it starts from the bitmap Pictures already has
 * cached for the URL and swaps in the loaded one when Pictures.load returns.
 */
package fr.torratec.assistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Couleurs et petits éléments communs aux écrans.

val muted = Color(0xFF6F6F6B)
val teal = Color(0xFF007C80)
/**
 * Fills a NetImage while its bitmap is missing.
 */
val line = Color(0xFFE3E3DE)
/**
 * The text colour of ErrorBanner; the banner's background is this colour at 8 % alpha.
 */
val red = Color(0xFFB3261E)
val dark = Color(0xFF1F1F1F)
/**
 * First in accountColors, so the first account's dot in Legend uses it.
 */
val Brand = Color(0xFF09B1BA)
// Une couleur par compte, dans l'ordre des comptes du tableau de bord.
val accountColors = listOf(Brand, Color(0xFFFF6E14), Color(0xFF3A6FD8), Color(0xFFC2185B), Color(0xFF2E7D32))

/**
 * The back button appears only when onBack is given, and actions are drawn after the title column.
 * Title and subtitle are each cut to one line.
 */
@Composable
fun Title(title: String, subtitle: String?, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Retour") }
        // weight(1f) lets the text column take the width left over, which pushes actions to the
        // right edge.
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // A null or blank subtitle draws nothing, so callers can pass null until their data
            // has loaded.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = muted, fontSize = 13.sp, maxLines = 1)
        }
        actions()
    }
}

/**
 * For null text the function returns before drawing anything, so a screen can place the banner in
 * its layout at all times.
 */
@Composable
fun ErrorBanner(text: String?) {
    if (text == null) return
    // The modifier order matters: the outer padding keeps a 16 dp margin outside the tinted box,
    // and the last padding(10.dp) puts space between the tint and the text.
    Text(text, color = red, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
        .background(red.copy(alpha = .08f), RoundedCornerShape(10.dp)).padding(10.dp))
}

@Composable
fun Section(text: String) = Text(text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, modifier = Modifier.padding(top = 6.dp))

@Composable
fun WhiteCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, and fillMaxWidth is added after it, so every card
    // stretches to the full width.
    Card(modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

@Composable
fun ListCard(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // The card is clickable through onClick. Its outer padding is added after the caller's
    // modifier, so the spacing between rows stays the same wherever the card is used.
    Card(onClick, modifier.padding(horizontal = 12.dp, vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

@Composable
fun Legend(accounts: List<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        accounts.forEachIndexed { i, account ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The colour comes from the account's position, not its name, and wraps with the
                // modulo: a sixth account (i = 5) gets Brand again.
                Box(Modifier.size(10.dp).background(accountColors[i % accountColors.size], CircleShape))
                Text(" $account", color = muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
fun Empty(ic: ImageVector, text: String = "Rien ici pour l'instant") {
    Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The null content description makes the icon decorative; only the text is read out.
        Icon(ic, null, tint = muted, modifier = Modifier.size(48.dp))
        Text(text, color = muted)
    }
}

@Composable
fun Pill(text: String, colour: Color) {
    // RoundedCornerShape(50) is a percentage, which gives fully rounded ends. The background is
    // the text colour at 12 % alpha.
    Text(text, color = colour, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        modifier = Modifier.background(colour.copy(alpha = .12f), RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp))
}

@Composable
fun PlatformPill(platform: String) =
    Pill(platformLabel(platform), if (platform == "leboncoin") Color(0xFFE35E00) else teal)

/** Image du serveur chargée par Pictures ; une case grise tant qu'elle manque. */
@Composable
fun NetImage(api: Api, url: String?, modifier: Modifier = Modifier, corner: Int = 12) {
    // produceState starts from the cached bitmap, so a cached image appears on the first frame.
    // Because url is the key, the producer runs again when the URL changes. A null URL, or a load
    // that gives null, leaves the value null.
    val bitmap by produceState(url?.let { Pictures.cached(it) }, url) { value = url?.let { Pictures.load(api, it) } }
    // clip comes before background, so the grey placeholder has the same rounded corners as the
    // image. Image and Box share this modifier and so take the same size.
    val shaped = modifier.clip(RoundedCornerShape(corner.dp)).background(line)
    // ContentScale.Crop fills the clipped box and trims the overflow rather than leaving bars
    // around the image.
    bitmap?.let { Image(it.asImageBitmap(), null, shaped, contentScale = ContentScale.Crop) } ?: Box(shaped)
}
