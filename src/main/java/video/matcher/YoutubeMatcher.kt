/*
 * Accepts a string when its httpsFix form matches the youtube domain or the raw string matches the
 * youtube scheme. The domain check runs first.
 */
package video.matcher

import ru.talvomex.mmrs.httpsFix
import ru.talvomex.mmrs.matchesDomain
import ru.talvomex.mmrs.matchesScheme

internal object YoutubeMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean =
        matchesDomain(s.httpsFix(),"youtube", null) || matchesScheme(s, "youtube")

}
