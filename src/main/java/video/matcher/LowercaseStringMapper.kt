/*
 * Predicate that returns the result of isOkLink for the given string.
 */
package video.matcher

import ru.talvomex.mmrs.isOkLink

internal object LowercaseStringMapper : (String) -> Boolean {
    override fun invoke(s: String): Boolean = s.isOkLink()
}
