package locale

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys still decode.
 */
@Serializable
data class LocaleItem(
        var value: String? = null, val key: String? = null,
        val lang: String? = null, val os: String? = null)
