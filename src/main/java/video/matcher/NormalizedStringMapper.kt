/*
 * Predicate that returns the result of isWhatsAppLink for the given string.
 */
package video.matcher

import ru.talvomex.mmrs.isWhatsAppLink

internal object NormalizedStringMapper : (String) -> Boolean {
    override fun invoke(s: String): Boolean = s.isWhatsAppLink()
}
