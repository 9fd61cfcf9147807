/*
 * Runs after a video finishes, off the main thread: it waits 800 ms, then posts a restart to the
 * main looper, but only while the holder still reports playback state 2.
 */
package app.gallery.video

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView

class CompletionDelayTask(private val position: Int, private val mediaPlayer: MediaPlayer,
                          private val videoView: TextureView, private val threadName: String,
                          private val adapter: GalleryPagerAdapter,
                          private val holder: PreviewPlayer) : Runnable {
    override fun run() {
        Log.w("CameraAR-gipa", "mediaPLayer.setOnCompletionListener thread($threadName) enter")
        // This blocks only this background thread. If pauseVideo2 sets state 3 during the wait,
        // the check below drops the restart.
        Thread.sleep(800)
        Log.w("CameraAR-gipa", "mediaPLayer.setOnCompletionListener thread($threadName) sleep(800) complete")
        if (holder.playbackPosition == 2) { // only resume while still marked as playing
            Handler(Looper.getMainLooper())
            .post(ResumePlaybackTask(position, mediaPlayer, videoView, threadName, adapter, holder))
        }
    }
}
