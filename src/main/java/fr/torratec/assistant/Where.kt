package fr.torratec.assistant

/** Filtre de présence des articles sur Leboncoin. */
enum class Where(val label: String) {
    /**
     * Reordering constants changes ordinals and entries order.
     */
    Any("Partout"), OnLbc("Sur Leboncoin"), NotLbc("Pas sur Leboncoin");
}
