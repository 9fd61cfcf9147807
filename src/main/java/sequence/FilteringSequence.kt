/*
 * Lazily yields only the source elements whose predicate result equals matchValue, so one class
 * serves both keeping and dropping matches. Each iterator looks ahead by one element, caching it
 * between hasNext and next.
 */
package sequence

import java.util.NoSuchElementException

internal class FilteringSequence<T>(
    private val sequence: Sequence<T>,
    private val matchValue: Boolean,
    private val predicate: (T) -> Boolean
) : Sequence<T> {

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        val iterator = sequence.iterator()
        // State is tracked apart from nextItem because T may be nullable, so a null item can be a
        // real match rather than an end marker.
        var nextState: Int = -1 // -1 for unknown, 0 for done, 1 for continue
        var nextItem: T? = null

        private fun calcNext() {
            while (iterator.hasNext()) {
                val item = iterator.next()
                // Example: with matchValue false and predicate isEven, source 1, 2, 3 yields 1 and
                // 3.
                if (predicate.invoke(item) == matchValue) {
                    nextItem = item
                    nextState = 1
                    return
                }
            }
            // Reached only when the source is exhausted; later hasNext calls return false without
            // touching the source again.
            nextState = 0
        }

        override fun next(): T {
            if (nextState == -1)
                calcNext()
            if (nextState == 0)
                throw NoSuchElementException()
            val result = nextItem
            // Cleared so the iterator holds no reference to the item it has handed out; resetting
            // the state makes the next call pull from the source.
            nextItem = null
            nextState = -1
            @Suppress("UNCHECKED_CAST")
            return result as T
        }

        override fun hasNext(): Boolean {
            if (nextState == -1)
                calcNext()
            return nextState == 1
        }
    }
}
