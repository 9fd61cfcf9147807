package app.camera

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the stored type name, so moving the class keeps data readable.
 */
@Serializable
@SerialName("ru.talvomex.mmrs.cameraeasyar2.UploadVideoData")
data class UploadVideoData(
    var videoFile: String? = null,
    var metaFile: String? = null,
    var rating: Float? = null,
    var companyId: Int? = null,
    /** Key of the running upload in UploadTask.tasks, while the review is being uploaded. */
    var taskId: String? = null,
)
