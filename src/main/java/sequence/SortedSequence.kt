/*
 * Yields the source's elements in comparator order. Each iterator call copies the whole source
 * into a new list and sorts it.
 */
package sequence

class SortedSequence(
    private val source: Sequence<*>,
    private val comparator: Comparator<*>
) : Sequence<Any?> {

    /**
     * Unchecked casts assume the comparator accepts the source's element type. Any mismatch only
     * surfaces as a ClassCastException during sorting.
     */
    @Suppress("UNCHECKED_CAST")
    override fun iterator(): Iterator<Any?> {
        val sorted =  (source as Sequence<Any?>).toArrayList()

        sorted.sortWith(comparator as Comparator<Any?>)
        return sorted.iterator()
    }
}
