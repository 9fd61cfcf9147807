/*
 * Minimal sequence contract: anything that hands out an iterator, so it works in for loops.
 */
package sequence

interface Sequence<T> {
    operator fun iterator(): Iterator<T>
}
