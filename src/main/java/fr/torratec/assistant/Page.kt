/*
 * Lists the screens the assistant can show, one constant each.
 */
package fr.torratec.assistant

enum class Page {
    Menu, Shipping, Print, Disputes, Favorites, Listings, Watch, Settings,
    Sales, AbTests, SkuLabels, Agenda, Status, Outbox,
}
