package video.matcher

import ru.talvomex.mmrs.ensureHttps
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.matchesDomain

/**
 * Only the domain is checked; unlike vk, no scheme form is accepted.
 */
internal object InstagramMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean = json.matchesDomain(json.ensureHttps(s),"instagram", null)
}
