/*
 * Routes a compound button's checked-state change to video playback on one of two activities,
 * chosen by the type given at construction. With type 0 the context must be a CameraActivity: the
 * video reached through its videoHolder's reference is played or paused. That happens while
 * holding a lock on the video object, and only if the video is not disposed. Any other type casts
 * the context to FullscreenVideoActivity and drives its media player. If toggleChanged is set
 * there, the single change is swallowed and the flag cleared.
 */
package app.camera

import android.util.Log
import android.widget.CompoundButton
import cn.garretix.sdk.IARVideo
import androidx.appcompat.app.AppCompatActivity
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoActivity

class CheckedChangeListener(
    val context: AppCompatActivity,
    val type: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (type) {
            0 -> (context as CameraActivity).let { ac ->
                val videoBase = (ac.videoHolder?.videoRef?.get() as IARVideo?) ?: return
                synchronized(videoBase) {
                    // Checked inside the lock, so the disposed test and the play or pause call
                    // happen under the same lock on the video.
                    if (videoBase.isDisposed()) return
                    if (isChecked) {
                        try {
                            videoBase.play()
                        } catch (exception: Exception) {
                            Log.w("CameraAR-ac", "VideoPlayer setOnCheckedChangeListener play error: ${exception.localizedMessage}")
                        }
                    } else {
                        try {
                            videoBase.pause()
                        } catch (exception: Exception) {
                            Log.w("CameraAR-ac", "VideoPlayer setOnCheckedChangeListener pause error: ${exception.localizedMessage}")
                        }
                    }
                }
            }
            else -> (context as FullscreenVideoActivity).let { ac1 ->

                if (ac1.toggleChanged) {
                    // Consumes the flag, so only this one change is ignored and the next one
                    // reaches the player.
                    ac1.toggleChanged = false
                } else {
                    ac1.mediaPlayer?.let {
                        try {
                            if (isChecked) {
                                it.start()
                            } else {
                                // Pause is skipped when the player is not playing; start is called
                                // on every checked change.
                                if (it.isPlaying) {
                                    it.pause()
                                }
                            }
                        } catch (playerException: Exception) {
                            Log.w("CameraAR-fva", "playButton.setOnCheckedChangeListener error: $playerException")
                        }
                    }
                    // Set after every change that is not swallowed, even when mediaPlayer is null
                    // or the call threw.
                    ac1.restartTimer = true
                }
            }
        }
    }
}
