/*
 * Serializable view state for an upload preview row. Only state takes part in equality, hashing
 * and toString, so instances with different profile or uploadData can still be equal.
 */
package app.camera

import app.profiles.ProfileData
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ru.talvomex.mmrs.cameraeasyar2.UploadViewData")
class UploadViewData(
    var state: UploadVideoViewState? = null
) {
    /**
     * Set later by UploadPreviewHolder when its catalog request returns a profile.
     */
    var profile: ProfileData? = null
    var uploadData: UploadVideoData? = null

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            other is UploadViewData && state == other.state
        }
    }

    override fun hashCode(): Int {
        return state?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "UploadViewData(state=" + state + ")"
    }

    companion object
}
