/*
 * Matches a string by passing its httpsFix form to matchesDomain with facebook and null.
 */
package video.matcher

import ru.talvomex.mmrs.httpsFix
import ru.talvomex.mmrs.matchesDomain

internal object FacebookMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean =  (matchesDomain(s.httpsFix(),"facebook", null))
}
