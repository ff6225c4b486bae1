package fr.torratec.assistant

/** Les 4 pages de réglages, chacune avec son endpoint et sa section éventuelle. */
enum class SettingsPage(val title: String, val subtitle: String, val path: String, val section: String?) {
    Favorites("Messages aux favoris", "Message, offre, lots, balises", "/api/favorite-message", null),
    /**
     * These three pages share one endpoint; section picks their part. Favorites has no section.
     */
    Outbox("Messagerie automatique", "Délais, quotas, relances, après-vente, demandes de photo", "/api/automations", "outbox"),
    Negotiation("Négociation", "Marges, paliers, messages", "/api/automations", "negotiation"),
    Cycle("Cycle de vie", "Republications automatiques", "/api/automations", "repost_cycle"),
}
