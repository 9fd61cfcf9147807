package photographers.api

import data.MetaItem
import kotlinx.serialization.Serializable

/**
 * Catalog meta: `{items: [{json: "<CardMeta>"}]}`.
 */
@Serializable
class PhotographersMeta {
    val items = ArrayList<MetaItem>()
}
