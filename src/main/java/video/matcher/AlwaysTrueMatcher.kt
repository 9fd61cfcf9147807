/*
 * String predicate that accepts every input, so it can serve as a catch-all.
 */
package video.matcher

internal object AlwaysTrueMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean = true
}
