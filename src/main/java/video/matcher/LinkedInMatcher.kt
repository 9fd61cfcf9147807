package video.matcher

import ru.talvomex.mmrs.ensureHttps
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.matchesDomain

/**
 * The domain test runs on the ensureHttps form of the input.
 */
internal object LinkedInMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean = json.matchesDomain(json.ensureHttps(s),"linkedin", null)
}
