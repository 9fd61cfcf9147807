/*
 * Serializable picture reference with hash, blurHash and type fields, whose equality and hash code
 * depend only on url.
 */
package app.profiles

import activation.buildUrl
import kotlinx.serialization.Serializable

@Serializable
class PictureItem(
    val url: String? = null,
) {

    var hash: String? = null

    var blurHash: String? = null

    var type: Int? = null

    // Relative paths are prefixed with the web base address
    fun getAbsoluteUrl(): String? {
        return url?.let {
            if (!it.contains("://")) {
                "${buildUrl(null, "/web")}${it}"
            } else {
                it
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PictureItem) return false

        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int = url?.hashCode() ?: 0

    override fun toString(): String = "PictureItem(url=$url)"
}
