/*
 * Handles observed signals for the camera screen's modal, header menu and video player, with kind
 * choosing which. Kind 0 mirrors CameraModalObserver kind 0: it resumes tracking and fades the
 * view back to full opacity. Kind 1 shows the header menu dimmed and unclickable. Any other kind
 * closes the video player when the event names the video the activity holds.
 */
package app.camera

import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import app.activation.AppConstants
import animation.EaseInterpolator
import ru.talvomex.mmrs.animations.Ease
import cn.garretix.sdk.IARVideo
import cn.garretix.sdk44.ViewVisibilityTask
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity

class VideoPlayerObserver(val activity: CameraActivity, val view: View, val kind: Int) : Observer<Any> {
    override fun onChanged(value: Any) {
        if (this.kind == 0) {
            val stackTrace = Exception().stackTraceToString()
            Log.w("CameraAR-ac", "SIGNAL_ON_MODAL_WILL_DISAPPEAR modalHide alpha: 1 ${this.activity}\n$stackTrace")
            val controller = this.activity.controller
            if (controller != null) {
                controller.resumeTracking()
            }
            val modalHide = this.view
            modalHide.clearAnimation()
            val animator = modalHide.animate()
            animator.alpha(1.0f)
            animator.setDuration(300L)
            return
        }
        if (this.kind == 1) {
            Log.w("CameraAR-ac", "ACTIVATION_START_EVENT headerMenu lock alpha = 0.3 ${this.activity}")
            val headerMenu = this.view
            // Visibility and scale are reset before animating, so a hidden or shrunk menu appears
            // at normal size and only its alpha visibly eases to 0.3; setting clickable to false
            // stops it taking taps while dimmed.
            headerMenu.setVisibility(View.VISIBLE)
            headerMenu.setClickable(false)
            headerMenu.clearAnimation()
            headerMenu.setScaleX(1.0f)
            headerMenu.setScaleY(1.0f)
            val animator = headerMenu.animate()
            animator.alpha(0.3f)
            animator.scaleX(1.0f)
            animator.scaleY(1.0f)
            animator.setDuration(300L)
            animator.setInterpolator(EaseInterpolator(Ease.QUINT_OUT))
            return
        }
        // Non-map values and maps whose VIDEO_KEY entry isn't an IARVideo are ignored; the match
        // uses equals against videoRef.get(), and a null from get() never matches.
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
                            // Both the holder's reference and the activity's holder are cleared
                            // before the fade, so a repeated event for the same video finds no
                            // holder and does nothing.
                            val currentHolder = this.activity.videoHolder
                            if (currentHolder != null) {
                                currentHolder.videoRef = null
                            }
                            this.activity.videoHolder = null
                            val videoPlayer = this.view
                            videoPlayer.clearAnimation()
                            val animator = videoPlayer.animate()
                            animator.setDuration(300L)
                            animator.alpha(0.0f)
                            // ViewVisibilityTask with mode 1 runs once the 300 ms fade to alpha 0
                            // ends.
                            animator.withEndAction(ViewVisibilityTask(videoPlayer, 1))
                            return
                        }
                    }
                }
            }
        }
    }
}
