package sequence

/**
 * A sequence whose take adds further elements to skip.
 */
interface TakingSequence<T> : Sequence<T> {
    /**
     * Returns a sequence that skips [n] elements more than this one.
     */
    fun take(n: Int): TakeSequence<T>
}
