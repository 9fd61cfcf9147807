/*
 * Serves two roles by casting the fragment it holds, so each method needs the matching fragment
 * type. As an activity result callback for OjivaykaFragment, it takes a picked video. The picked
 * content uri is resolved to a file path through the MediaStore DATA column. The file is then
 * copied into the order's directory as video_<markerId>.mp4, the fit and rotation state is reset,
 * the new path is saved, and the state coroutine is relaunched. Each failed step logs an error and
 * stops. As a fragment result listener for PreviewVideoCaptureFragment, it saves the preview to
 * the gallery or cleans up, depending on the result flags.
 */
package app.camera

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.getIntPartOfQR

class VideoPickResultHandler(val fragment: Fragment) : ActivityResultCallback<ActivityResult>, FragmentResultListener {
    override fun onActivityResult(result: ActivityResult) {
        val host = fragment as OjivaykaFragment
        // Loading is hidden before the result code is checked, so it also goes away for a
        // cancelled pick.
        host.hideLoading()
        // Any result code other than RESULT_OK is ignored without a log.
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data?.data
            if (data != null) {
                val markerId = host.markerId
                val renderer = OjivaykaFragment.Companion.findVideoRenderer(markerId)
                if (renderer == null) {
                    Log.e(
                        "CameraAR-of", "pickVideo fail (renderer = findRenderer(" + markerId + ") is null)"
                    )
                } else {
                    // The integer part of the order id selects the directory the video is copied
                    // into.
                    val orderId = renderer.data.meta.id.getIntPartOfQR()
                    val realUri = try {
                        // Only the DATA column is queried, and use closes the cursor. On an empty
                        // cursor moveToFirst leaves no row, getString throws, and the catch below
                        // turns that into a null realUri.
                        val projection = arrayOf(MediaStore.Images.Media.DATA)
                        val cursor: Cursor? = host.requireActivity().contentResolver
                            .query(data, projection, null, null, null)
                        val filePath = if (cursor == null) {
                            null
                        } else {
                            cursor.use {
                                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                                cursor.moveToFirst()
                                cursor.getString(columnIndex)
                            }
                        }
                        Uri.parse(filePath)
                    } catch (e: Exception) {
                        Log.e(
                            "CameraAR-of", e.localizedMessage + "\n" + e.stackTraceToString()
                        )
                        null
                    }
                    if (realUri == null) {
                        Log.e(
                            "CameraAR-of", "pickVideo fail (realUri = convertToRealUri(" + data + ") is null)"
                        )
                    } else {
                        // Copies the picked video into the order's directory
                        val copiedFile = try {
                            // A path read from DATA has no file scheme, so it is rebuilt as a file
                            // uri first; both branches end with a File built from the uri's path,
                            // or from an empty path if that is null.
                            val source = if (realUri.scheme != "file") {
                                File(Uri.parse("file://" + realUri.path).path ?: "")
                            } else {
                                File(Uri.parse(realUri.toString()).path ?: "")
                            }
                            val activityRef = MyApp.currentActivity
                            // The context is the current activity while it is still referenced,
                            // otherwise the application context; with neither, target is null and
                            // nothing is copied.
                            val context: Context? = activityRef?.get() ?: MyApp.instance?.applicationContext
                            val target = if (context != null) {
                                File(context.getIDDirectoryURL(orderId), "video_" + markerId + ".mp4")
                            } else {
                                null
                            }
                            if (target != null) {
                                // Overwrite is true, so picking again for the same marker replaces
                                // its earlier video_<markerId>.mp4.
                                source.copyTo(target, true)
                            }
                            target
                        } catch (e: Exception) {
                            Log.e("CameraAR-omc", "copyExternalVideoToIdDir fail " + e)
                            null
                        }
                        // A null here means there was no context or the copy threw.
                        if (copiedFile == null) {
                            Log.e(
                                "CameraAR-of", "pickVideo fail (copiedUri = OjivaykaMarkerConfigurator.copyExternalVideoToIdDi(" + realUri + ", " + markerId + ", " + orderId + ") is null)"
                            )
                        } else {
                            val uri = Uri.fromFile(copiedFile)
                            val markerConfigurator = host.state
                            // A newly picked video starts uncompressed and with pageSize (the
                            // rotation) at 0.
                            markerConfigurator.compressed = false
                            markerConfigurator.pageSize = 0
                            host.refreshToggleButton()
                            // f is always 0 here because compressed was just set to false, so the
                            // renderer's fit is reset at once without animation.
                            val f: Float = if (markerConfigurator.compressed) {
                                1f
                            } else {
                                0f
                            }
                            renderer.fitLerp = f
                            val videoPath = copiedFile.absolutePath
                            // limit is null when the marker data or its meta is missing.
                            val limit = host.getMarkerData()?.meta?.remaining
                            // The new video is saved with step 1.
                            MarkerConfigurator.saveConfig(
                                host.markerId,
                                videoPath = videoPath,
                                limit = limit,
                                stateIndex = 1
                            )
                            Log.w(
                                "CameraAR-of",
                                "PICK VIDEO RESULT(markerId: " + markerId + "): uri: " + uri + " (realUri: " + realUri + ") renderer: " + renderer
                            )
                            // The state coroutine is launched only after the new config has been
                            // saved.
                            host.lifecycleScope.launch {
                                FragmentStateCoroutine(host).invokeSuspend()
                            }
                        }
                    }
                }
            } else {
                Log.e(
                    "CameraAR-of", "pickVideo fail (uri = data?.data is null)"
                )
            }
        }
    }

    override fun onFragmentResult(
        requestKey: String,
        result: Bundle
    ) {
        val previewFragment = fragment as PreviewVideoCaptureFragment
        // The two flags are checked independently; a result with both set saves to the gallery
        // first, then cleans up.
        if (result.getBoolean("save")) {
            previewFragment.saveToGallery()
        }
        if (result.getBoolean("exit")) {
            with(PreviewVideoCaptureFragment) { previewFragment.cleanup() }
        }
    }
}
