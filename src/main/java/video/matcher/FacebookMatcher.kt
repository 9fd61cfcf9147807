package video.matcher

import ru.talvomex.mmrs.ensureHttps
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.matchesDomain

/**
 * Only a facebook domain matches; no scheme check is made.
 */
internal object FacebookMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean =  (json.matchesDomain(json.ensureHttps(s),"facebook", null))
}
