package locale

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys still decode. An item with mirrors (backup
 * links for its value) is pointed at the fastest of them when the locale loads.
 */
@Serializable
data class LocaleItem(
        var value: String? = null, val key: String? = null,
        val lang: String? = null, val os: String? = null,
        val mirrors: List<String>? = null)
