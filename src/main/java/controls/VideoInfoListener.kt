package controls

import android.media.MediaPlayer
import android.util.Log

/**
 * Logs player info events; the event is not consumed.
 */
class VideoInfoListener : MediaPlayer.OnInfoListener {
    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.w("CameraAR-vpcvpmp", "onInfo(what: $what, extra: $extra)")
        return false
    }
}
