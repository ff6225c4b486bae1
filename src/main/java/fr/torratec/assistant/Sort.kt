package fr.torratec.assistant

/** Ordres de tri proposés pour les articles. */
enum class Sort(val label: String) {
    /**
     * Constant order sets ordinals and the order of entries.
     */
    Recent("Récentes"), Old("Anciennes"), PriceUp("Prix ↑"), PriceDown("Prix ↓"), Views("Vues"), Favorites("Favoris");
}
