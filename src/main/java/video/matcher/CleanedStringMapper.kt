/*
 * Predicate that returns the result of isTwitterLink for the given string.
 */
package video.matcher

import ru.talvomex.mmrs.isTwitterLink

internal object CleanedStringMapper : (String) -> Boolean {
    override fun invoke(s: String): Boolean = s.isTwitterLink()
}
