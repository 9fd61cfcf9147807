/*
 * Restarts a finished video on the main thread, but only if the holder's surface is still ready:
 * it rewinds, fades in, marks state 2, starts and reapplies the item's mute setting.
 */
package app.gallery.video

import android.media.MediaPlayer
import android.util.Log
import android.view.TextureView

class ResumePlaybackTask(private val position: Int,
                         private val mediaPlayer: MediaPlayer,
                         private val videoView: TextureView, private val threadName: String,
                         private val adapter: GalleryPagerAdapter,
                         private val holder: PreviewPlayer) : Runnable {

    override fun run() {
        Log.w("CameraAR-gipa", "mediaPLayer.setOnCompletionListener thread($threadName) sleep(800) post enter")
        if (holder.surfaceReady) {
            mediaPlayer.seekTo(0)
            GalleryPagerAdapter.fadeView(videoView, 1f, 400L)
            // This must be set before setVideoVolume, which ignores states below 2.
            holder.playbackPosition = 2
            mediaPlayer.start()
            adapter.setVideoVolume(position, adapter.items[position].isMuted)
        }
    }
}
