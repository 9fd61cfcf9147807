/*
 * Matches a string by passing its httpsFix form to matchesDomain with linkedin and null.
 */
package video.matcher

import ru.talvomex.mmrs.httpsFix
import ru.talvomex.mmrs.matchesDomain

internal object LinkedInMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean = matchesDomain(s.httpsFix(),"linkedin", null)
}
