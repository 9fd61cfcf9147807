package video.matcher

import ru.talvomex.mmrs.ensureHttps
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.matchesDomain
import ru.talvomex.mmrs.matchesScheme

/**
 * The scheme check uses the raw input, not the ensureHttps result.
 */
internal object YoutubeMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean =
        json.matchesDomain(json.ensureHttps(s),"youtube", null) || json.matchesScheme(s, "youtube")

}
