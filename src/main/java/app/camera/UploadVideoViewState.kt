package app.camera

import kotlinx.serialization.Serializable

/**
 * State of the review upload shown under the recorded video: not uploaded yet (DEFAULT), not
 * uploadable yet (DEFAULT_LOCK), uploading, uploaded. The order is relied on by ordinal.
 */
@Serializable
enum class UploadVideoViewState {
    DEFAULT,
    DEFAULT_LOCK,
    UPLOADING,
    SUCCESS
}
