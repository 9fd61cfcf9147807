/*
 * Exposes a sequence as an Iterable, delegating every iterator() call to the source.
 */
package sequence

class SequenceIterable(private val source: Sequence<Any?>) : Iterable<Any?> {
    override fun iterator(): Iterator<Any?> {
        return source.iterator()
    }
}
