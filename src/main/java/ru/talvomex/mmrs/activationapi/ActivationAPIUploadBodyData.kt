/*
 * Serializable upload body carrying meta ids and a device id, with equality and hashing overridden
 * so two bodies match when their arrays hold the same elements in order.
 */
package ru.talvomex.mmrs.activationapi

import kotlinx.serialization.Serializable

@Serializable
data class ActivationAPIUploadBodyData (
    var metaIds: IntArray,
    val deviceId: String
) {
    // Compares array contents rather than array references
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ActivationAPIUploadBodyData

        if (!metaIds.contentEquals(other.metaIds)) return false
        if (deviceId != other.deviceId) return false

        return true
    }

    override fun hashCode(): Int {
        // Uses the content hash so arrays equal under contentEquals also hash equally, as the
        // equals contract requires.
        var result = metaIds.contentHashCode()
        result = 31 * result + deviceId.hashCode()
        return result
    }
}
