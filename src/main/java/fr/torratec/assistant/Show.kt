package fr.torratec.assistant

/** Filtre d'affichage des articles : en ligne, vendus ou tous. */
enum class Show(val label: String) {
    /**
     * Reordering constants changes their ordinals and iteration order.
     */
    Online("En ligne"), Sold("Vendues"), All("Toutes");
}
