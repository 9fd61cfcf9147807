/*
 * Skips the first count elements of the source and yields the rest. The skip runs lazily on the
 * first hasNext or next call of each iterator.
 */
package sequence

class TakeSequence<T>(
    private val sequence: Sequence<T>,
    private val count: Int
) : TakingSequence<T> {
    init {
        // Negative counts fail here with IllegalArgumentException, including a negative n passed
        // to take.
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    override fun take(n: Int): TakeSequence<T> {
        // Chained skips merge into one over the original source, e.g. skipping 2 then 3 gives a
        // single skip of 5. If the sum overflows to a negative Int, the new sequence wraps this
        // one instead.
        val newCount = count + n
        return if (newCount < 0)
            TakeSequence(this, n)
        else
            TakeSequence(sequence, newCount)
    }

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        // Decremented by whichever call comes first. Once it reaches zero, each call passes
        // straight through to the source.
        var left = count
        val iterator: Iterator<T> = sequence.iterator()

        override fun next(): T {
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left--
            }
            // Delegates to the source iterator even when fewer than count + 1 elements existed.
            return iterator.next()
        }

        override fun hasNext(): Boolean {
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left--
            }
            return iterator.hasNext()
        }
    }
}
