/*
 * Adapts a per-item key function into a lookup by list index.
 */
package fr.torratec.assistant

class WatchItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
