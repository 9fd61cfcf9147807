package controls

import android.media.MediaPlayer
import android.util.Log

/**
 * Logs a player error; returning false lets the player call its completion listener.
 */
class VideoErrorListener : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.w("CameraAR-vpcvpmp", "onError(what: $what, extra: $extra)")
        return false
    }
}
