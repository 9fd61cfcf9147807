package data

import kotlinx.serialization.Serializable

/**
 * One catalog meta item; json holds the text of one CardMeta.
 */
@Serializable
class MetaItem(val json: String? = null)
