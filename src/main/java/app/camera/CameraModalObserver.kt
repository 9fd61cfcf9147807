/*
 * Reacts to observed signals on the camera screen, with kind choosing the behaviour. Kind 0 pauses
 * the activity's tracking controller, logs a stack trace of the caller and fades the view to
 * transparent over 300 ms; VideoPlayerObserver kind 0 reverses this. Any other kind unchecks a
 * ToggleButton when the event names the video the activity currently holds.
 */
package app.camera

import android.util.Log
import android.view.View
import android.widget.ToggleButton
import androidx.lifecycle.Observer
import app.activation.AppConstants
import cn.garretix.sdk.IARVideo
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity

class CameraModalObserver(val activity: CameraActivity, val view: View, val kind: Int) : Observer<Any> {
    override fun onChanged(value: Any) {
        if (this.kind == 0) {
            val stackTrace = Exception().stackTraceToString()
            Log.w("CameraAR-ac", "SIGNAL_ON_MODAL_WILL_APPEAR modalHide alpha: 0 ${this.activity}\n$stackTrace")
            val controller = this.activity.controller
            if (controller != null) {
                controller.pauseTracking()
            }
            val modalHide = this.view
            modalHide.clearAnimation()
            val animator = modalHide.animate()
            animator.alpha(0.0f)
            animator.setDuration(300L)
            return
        }
        // The cast runs before the payload is checked, so for any non-zero kind the view must be a
        // ToggleButton even when the event carries no video.
        val target = this.view as ToggleButton
        val map = value as? Map<*, *>
        if (map != null) {
            val entry = map.get(AppConstants.VIDEO_KEY)
            val video = if (entry is IARVideo) entry else null
            if (video != null) {
                val videoHolder = this.activity.videoHolder
                if (videoHolder != null) {
                    val videoRef = videoHolder.videoRef
                    if (videoRef != null) {
                        val currentVideo = videoRef.get() as IARVideo?
                        if (currentVideo != null && currentVideo == video) {
                            target.setChecked(false)
                        }
                    }
                }
            }
        }
    }
}
