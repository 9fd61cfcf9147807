package video.matcher

import ru.talvomex.mmrs.ensureHttps
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.matchesDomain
import ru.talvomex.mmrs.matchesScheme

/**
 * Matches a vk domain on the ensureHttps form, or a vk scheme on the raw input.
 */
internal object VkMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean =
        json.matchesDomain(json.ensureHttps(s),"vk", null) || json.matchesScheme(s, "vk")
}
