/*
 * Seek bar listener that seeks the fullscreen activity's MediaPlayer while the user drags, and
 * sets the activity's userSeeking and restartTimer flags.
 */
package app.camera

import android.os.Build
import android.util.Log
import android.widget.SeekBar
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoActivity

class VideoSeekListener(
    private val activity: FullscreenVideoActivity
) : SeekBar.OnSeekBarChangeListener {

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        activity.userSeeking = true
        activity.restartTimer = true
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress changes made outside a touch drag are ignored.
        if (!activity.userSeeking) return
        val mp = activity.mediaPlayer ?: return
        try {
            // Progress is read as a percentage: 25 on an 80,000 ms video seeks to 20,000 ms. On
            // API 26 and later, SEEK_CLOSEST seeks to the nearest frame rather than a sync frame.
            val newPos = progress / 100.0 * mp.duration.toDouble()
            if (Build.VERSION.SDK_INT >= 26) {
                mp.seekTo(newPos.toLong(), android.media.MediaPlayer.SEEK_CLOSEST)
            } else {
                mp.seekTo(newPos.toInt())
            }
            activity.restartTimer = true
        } catch (e: Exception) {
            Log.w("CameraAR-fva", "seekBar.onProgressChanged error: $e")
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        activity.userSeeking = false
        activity.restartTimer = true
    }
}
