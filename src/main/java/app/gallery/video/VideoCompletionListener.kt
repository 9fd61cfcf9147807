/*
 * When playback ends, fades the video view out over 400 ms and starts a CompletionDelayTask thread
 * that brings the video back after 800 ms. The fade finishes before the restart, and the wait
 * happens off the main thread.
 */
package app.gallery.video

import android.media.MediaPlayer
import android.util.Log
import android.view.TextureView

class VideoCompletionListener(private val videoPath: String, private val adapter: GalleryPagerAdapter,
                              private val videoView: TextureView, private val holder: PreviewPlayer,
                              private val position: Int) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer) {
        Log.w("CameraAR-gipa", "mediaPLayer.setOnCompletionListener() enter videoPath: \"" + videoPath + "\"")
        GalleryPagerAdapter.fadeView(videoView, 0f, 400L)
        // Restart playback after a short delay on a background thread
        val threadName = "sleepThread_" + kotlin.random.Random.nextInt(100, 999)
        Thread(
            CompletionDelayTask(position, mediaPlayer, videoView, threadName, adapter, holder),
            threadName).start()
        Log.w("CameraAR-gipa", "mediaPLayer.setOnCompletionListener() exit videoPath: \"" + videoPath + "\"")
    }
}
