/*
 * Adapts a per-item contentType function into a lookup by index into items.
 */
package fr.torratec.assistant

class WatchItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
