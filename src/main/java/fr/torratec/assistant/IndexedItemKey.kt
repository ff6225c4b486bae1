package fr.torratec.assistant

// clé d'élément pour itemsIndexed : l'index et l'élément sont passés à la fonction key
class IndexedItemKey(
    private val key: Function2<Int, Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items; the key gets both index and item.
     */
    override operator fun invoke(p1: Int): Any? = key(p1, items[p1])
}
