/*
 * Predicate that returns the result of isTelegramLink for the given string.
 */
package video.matcher

import ru.talvomex.mmrs.isTelegramLink

internal object TrimmedStringMapper : (String) -> Boolean {
    override fun invoke(s: String): Boolean = s.isTelegramLink()
}
