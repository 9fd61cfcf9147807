/*
 * Wraps a sequence in ConstrainedOnceSequence unless it is already one. asSequence exposes an
 * existing iterator as a sequence that returns that same iterator every time.
 */
package sequence

internal fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    // The type check avoids wrapping an already wrapped sequence a second time.
    return if (this is ConstrainedOnceSequence<T>) this else ConstrainedOnceSequence(this)
}

fun <T> Iterator<T>.asSequence(): Sequence<T> = object : Sequence<T> {
    override fun iterator(): Iterator<T> = this@asSequence
}.constrainOnce()
