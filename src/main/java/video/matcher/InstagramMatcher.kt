/*
 * Matches a string by passing its httpsFix form to matchesDomain with instagram and null.
 */
package video.matcher

import ru.talvomex.mmrs.httpsFix
import ru.talvomex.mmrs.matchesDomain

internal object InstagramMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean = matchesDomain(s.httpsFix(),"instagram", null)
}
