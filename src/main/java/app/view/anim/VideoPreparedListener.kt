/*
 * Once the media player is prepared, copies the video size to the player view, starts playback if
 * autoPlay is set, and reports the size to the size listener and the aspect-ratio handler.
 */
package app.view.anim

import android.media.MediaPlayer
import android.util.Log
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer

class VideoPreparedListener(
    private val playerView: VideoPlayerControllerViewPlusMediaPLayer
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        playerView.videoWidth = mediaPlayer.videoWidth
        playerView.videoHeight = mediaPlayer.videoHeight
        if (playerView.autoPlay) {
            mediaPlayer.start()
        }
        Log.w("CameraAR-vpcvpmp", "mediaPlayer.setOnPreparedListener(${mediaPlayer.videoWidth}x${mediaPlayer.videoHeight}) tv: ${playerView.vvr?.get()}")
        // Skipped when vvr yields no view.
        playerView.vvr?.get()?.let { tv ->
            val ovs = playerView.onVideoSizeListener
            ovs?.invoke(tv, mediaPlayer.videoWidth, mediaPlayer.videoHeight)
        }
        // Aspect is width over height, e.g. 1920 / 1080 ≈ 1.78.
        playerView.handlerOnAspectRatioChanged?.invoke(playerView, mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight)
    }
}
