package fr.torratec.assistant

import kotlin.jvm.functions.Function1

/**
 * Maps a list index to the content type of the item there. The result may be null.
 */
class WatchItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
