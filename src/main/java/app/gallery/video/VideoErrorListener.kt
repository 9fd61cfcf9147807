package app.gallery.video

import android.media.MediaPlayer
import android.util.Log

class VideoErrorListener(private val position: Int) : MediaPlayer.OnErrorListener {

    /**
     * Only logs the error. Returning true marks it as handled, so MediaPlayer does not call the
     * completion listener, which would schedule a restart of the failed video.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        Log.e("CameraAR-gipa", "mediaPLayer.setOnErrorListener position: $position what: $what extra: $extra")
        return true
    }
}
