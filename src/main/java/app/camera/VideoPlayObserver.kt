package app.camera

import android.view.View
import android.widget.ToggleButton
import androidx.lifecycle.Observer
import app.activation.AppConstants
import cn.garretix.sdk.IARVideo
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.postValue

/**
 * Observes map signals that carry an `IARVideo` under `KEY_VIDEO`. If the activity has a video
 * holder whose weakly held video is this one or is gone, the play button is checked and the player
 * view is shown. Otherwise the same map is posted back to `AppConstants.VIDEO_SIGNAL`. Other
 * values are ignored.
 */
class VideoPlayObserver(
    private val activity: CameraActivity,
    private val playButton: ToggleButton,
    private val player: View) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        if (value is Map<*, *>) {
            val videoObj = value[AppConstants.KEY_VIDEO]
            val video = videoObj as? IARVideo
            if (video != null) {
                val current = activity.videoHolder?.videoRef?.get()
                // `current` is null when the holder has no reference or its video has been
                // collected; both cases are taken as a match.
                if (activity.videoHolder != null && (current == video || current == null)) {
                    playButton.isChecked = true
                    // The fade-in starts only if the player is not yet visible, so repeated
                    // signals do not restart it. It animates from the view's current alpha.
                    if (player.visibility != View.VISIBLE) {
                        player.clearAnimation()
                        player.visibility = View.VISIBLE
                        player.animate().setDuration(300).alpha(1f)
                    }
                } else {
                    AppConstants.VIDEO_SIGNAL.postValue(value)
                }
            }
        }
    }
}
