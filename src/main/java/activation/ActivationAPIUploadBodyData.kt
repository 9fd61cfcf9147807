/*
 * Serializable upload body of meta ids and a device id, compared by array contents, not array
 * identity.
 */
package activation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.mmrs.activationapi.ActivationAPIUploadBodyData")
data class ActivationAPIUploadBodyData(
    val metaIds: IntArray, val deviceId: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ActivationAPIUploadBodyData

        // IntArray equality compares references by default, so contentEquals lets bodies with
        // equal ids match.
        if (!metaIds.contentEquals(other.metaIds)) return false
        if (deviceId != other.deviceId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = metaIds.contentHashCode()
        result = 31 * result + deviceId.hashCode()
        return result
    }

    companion object {
        const val PUSH_TOKEN_KEY = "android_push_token"

        /**
         * Shared by every instance and not serialized with the body.
         */
        var pushToken = ""
    }
}
