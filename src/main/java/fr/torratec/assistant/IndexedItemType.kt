/*
 * Gives every index a null item type, after reading items at that index.
 */
package fr.torratec.assistant

class IndexedItemType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
