/*
 * Accepts a string when its httpsFix form matches the viber domain or the raw string matches the
 * viber scheme. The domain check runs first.
 */
package video.matcher

import ru.talvomex.mmrs.httpsFix
import ru.talvomex.mmrs.matchesDomain
import ru.talvomex.mmrs.matchesScheme

internal object ViberMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean =
        matchesDomain(s.httpsFix(),"viber", null) || matchesScheme(s, "viber")
}
