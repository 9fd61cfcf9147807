package sequence

import java.util.NoSuchElementException

/**
 * Yields initialValue, then nextFunction applied to the previous value, until either returns null;
 * that null ends the sequence and is never yielded.
 */
internal class GeneratorSequence<T : Any>(
    private val initialValue: () -> T?,
    private val nextFunction: (T) -> T?
) : Sequence<T> {

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        var nextItem: T? = null
        var nextState: Int = -2 // -2 for initial unknown, -1 for next unknown, 0 for done, 1 for continue

        private fun calcNext() {
            // State -2 means the seed is not taken yet; from state -1 nextItem is non-null, since
            // state 0 stops further calls.
            nextItem = if (nextState == -2) initialValue.invoke() else nextFunction.invoke(nextItem!!)
            nextState = if (nextItem == null) 0 else 1
        }

        override fun next(): T {
            val result: T
            if (nextState < 0) {
                calcNext()
            }

            if (nextState == 0)
                throw NoSuchElementException()
            result = nextItem as T

            // Do not clean nextItem (to avoid keeping reference on yielded instance) -- need to keep state for getting next value
            // just mark as unknown, so next time the function will be called again
            nextState = -1
            return result
        }

        override fun hasNext(): Boolean {
            // Repeated hasNext calls compute at most once, because calcNext always leaves state at
            // 0 or 1.
            if (nextState < 0)
                calcNext()
            return nextState == 1
        }
    }
}
