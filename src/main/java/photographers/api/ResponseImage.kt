/*
 * Holds one image record decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties and carrying URL and hash fields for several sizes. Equality, hashing and
 * the string form all depend only on hash.
 */
package photographers.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.katalog.photographers.api.ResponseImage")
class ResponseImage (
    var hash: String?,
    var id: Int? = null,
    @SerialName("is_main")
    var isMain: Boolean = false,
    var name: String? = "",
    @SerialName("size_bytes")
    var sizeBytes: Int? = null,
    var size: ResponseSize? = null,
    @SerialName("image_url")
    var imageUrl: String? = "",
    @SerialName("image_1024_url")
    var image1024Url: String? = "",
    @SerialName("image_512_url")
    var image512Url: String? = "",
    @SerialName("image_256_url")
    var image256Url: String? = "",
    @SerialName("image_128_url")
    var image128Url: String? = "",
    var hash1024: String? = "",
    var hash512: String? = "",
    var hash256: String? = "",
    var hash128: String? = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResponseImage) return false

        // Two images with equal hashes, including two null hashes, compare equal even when every
        // other field differs.
        if (hash != other.hash) return false

        return true
    }

    override fun hashCode(): Int {
        // A null hash gives 0, consistent with equals.
        return hash?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "ResponseImage(hash=$hash)"
    }


}
