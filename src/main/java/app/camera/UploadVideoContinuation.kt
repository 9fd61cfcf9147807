/*
 * Runs the review upload as a suspend lambda. It reads the holder's view data, picks a stored
 * order, marks the holder UPLOADING, then configures an UploadTask and runs its upload on the IO
 * dispatcher. The result of the upload only sets the final state. After that, the task is dropped
 * from the shared UploadTask.tasks map and the holder is bound again.
 */
package app.camera

import android.net.Uri
import android.util.Log
import androidx.fragment.app.FragmentActivity
import activation.ActivationAPIUploadBodyData
import app.activation.BuildType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.readAllModelsOnDisc
import java.io.File
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * The review upload started by the preview's upload button (ProfileClickListener 7): the recorded
 * video goes to crud_url through an UploadTask for the order of the holder's company, with the
 * activation contacts' token; the holder shows UPLOADING with the task's progress, then SUCCESS,
 * or DEFAULT again and an error dialog when the upload fails.
 */
class UploadVideoContinuation(
    val activity: FragmentActivity,
    val completion: Continuation<*>?,
    val stars: Ref.ObjectRef<Int?>,
    val holder: UploadPreviewHolder
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // If the view data, the upload data or the video path is missing, the call ends here
        // without changing the holder's state.
        val viewData = holder.viewData ?: return
        val uploadData = viewData.uploadData ?: return
        val videoFile = uploadData.videoFile ?: return
        val companyId = uploadData.companyId ?: 0
        // A missing company id counts as 0. If no stored order belongs to that company, the first
        // stored order is used; model stays null when no order is stored at all.
        val model = activity.readAllModelsOnDisc().firstOrNull { it.meta.companyId == companyId }
            ?: activity.readAllModelsOnDisc().firstOrNull()
        // The id comes from the file path, so "/v/a.mp4" gives "review_/v/a.mp4". One file
        // therefore maps to one entry in UploadTask.tasks.
        val taskId = "review_$videoFile"
        uploadData.rating = stars.element?.toFloat()
        uploadData.taskId = taskId
        viewData.state = UploadVideoViewState.UPLOADING
        holder.bind(viewData)

        val task = UploadTask.UploadTaskFactory.create(taskId).apply {
            defaultUrl = getLocalizedString(
                when (QrActivator.buildType) {
                    BuildType.DEBUG, BuildType.DEBUG_REMOTE -> "crud_dev_url"
                    else -> "crud_url"
                }
            )
            // Only a whole number other than zero turns this on: "1" gives true, while "0" or
            // "abc" give false.
            checkLoadInstance = getLocalizedString("use_minimal_load_server").toIntOrNull().let { it != null && it != 0 }
            indexModel = model
            markerIndex = 0
            mediaUri = Uri.fromFile(File(videoFile))
            completeImmediately = true
            tokenType = ActivationAPIUploadBodyData.PUSH_TOKEN_KEY
            tokenValue = ActivationAPIUploadBodyData.pushToken
            language = Locale.getDefault().toLanguageTag()
        }
        // A thrown exception is returned as a value instead of propagating, so the cleanup below
        // also runs after a failed upload.
        val error = withContext(Dispatchers.IO) {
            runCatching { task.upload() }.exceptionOrNull()
        }
        if (error == null) {
            viewData.state = UploadVideoViewState.SUCCESS
        } else {
            Log.e("CameraAR-ut", "review upload fail $error")
            viewData.state = UploadVideoViewState.DEFAULT
            DialogManager.showDialog(DialogManager(activity), 0, getLocalizedString("error"), error.message, null, 0.0)
        }
        // The shared map is locked while the entry is removed. taskId is cleared before the final
        // bind, so the holder no longer points at the finished task.
        synchronized(UploadTask.tasks) { UploadTask.tasks.remove(taskId) }
        uploadData.taskId = null
        holder.bind(viewData)
    }
}
