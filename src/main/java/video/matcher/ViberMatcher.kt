package video.matcher

import ru.talvomex.mmrs.ensureHttps
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.matchesDomain
import ru.talvomex.mmrs.matchesScheme

/**
 * Matches a viber domain after ensureHttps, or a viber scheme on the raw input.
 */
internal object ViberMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean =
        json.matchesDomain(json.ensureHttps(s),"viber", null) || json.matchesScheme(s, "viber")
}
