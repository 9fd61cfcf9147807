/*
 * Accepts a string when its httpsFix form matches the vk domain or the raw string matches the vk
 * scheme. The domain check runs first.
 */
package video.matcher

import ru.talvomex.mmrs.httpsFix
import ru.talvomex.mmrs.matchesDomain
import ru.talvomex.mmrs.matchesScheme

internal object VkMatcher : (String) -> Boolean {
    override fun invoke(s: String): Boolean =
        matchesDomain(s.httpsFix(),"vk", null) || matchesScheme(s, "vk")
}
