package app.camera

import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import androidx.lifecycle.Observer
import app.activation.AppConstants
import cn.garretix.sdk.IARVideo
import java.lang.ref.WeakReference
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import video.VideoTarget

/**
 * Observes map signals that carry an `IARVideo` under `KEY_VIDEO` and a path string under
 * `KEY_PATH`. When the video differs from the one the activity holds, a new `VideoTarget` with
 * this video and path replaces `activity.videoHolder`. The duration text is then set, the play
 * button checked, the player faded in and `updateVideoProgress` called. A repeat signal for the
 * held video changes nothing.
 */
class VideoReadyObserver(
    private val activity: CameraActivity,
    private val playButton: ToggleButton,
    private val timeText: TextView,
    private val playerView: View) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        if (value is Map<*, *>) {
            val videoObj = value[AppConstants.KEY_VIDEO]
            val video = videoObj as? IARVideo
            if (video != null) {
                val pathObj = value[AppConstants.KEY_PATH]
                val path = pathObj as? String
                if (path != null) {
                    val current = activity.videoHolder?.videoRef?.get()
                    // A holder whose weak reference has been cleared gives null here, so any new
                    // video replaces it.
                    if (current != video) {
                        val vt = VideoTarget()
                        // The weak reference does not keep the video reachable on the holder's
                        // behalf.
                        vt.videoRef = WeakReference(video)
                        activity.videoHolder = vt
                        activity.videoHolder?.path = path
                        // The disposed check and the duration read happen under the video's own
                        // monitor. If the video is already disposed, the new holder stays
                        // installed but none of the UI below is updated.
                        synchronized(video) {
                            if (video.isDisposed()) {
                                return
                            }
                            timeText.text = CameraActivity.formatTime(video.duration())
                        }
                        playButton.isChecked = true
                        playerView.clearAnimation()
                        playerView.visibility = View.VISIBLE
                        playerView.animate().setDuration(300).alpha(1f)

                        activity.updateVideoProgress()
                    }
                }
            }
        }
    }
}
