/*
 * Defines five tabs, each pairing a French display label with an outlined Material icon.
 */
package fr.torratec.assistant

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and its position in values(), so reordering entries
 * changes both.
 */
enum class Tab(val label: String, val icon: ImageVector) {
    Home("Accueil", Icons.Outlined.Home),
    Inbox("Messagerie", Icons.Outlined.ChatBubbleOutline),
    Add("Ajouter", Icons.Outlined.Add),
    Dressing("Dressing", Icons.Outlined.Checkroom),
    More("Autre", Icons.Outlined.Menu),
}
