/*
 * On playback end, acts on the player view's completeBehaviour: 0 pauses at the end, 1 pauses
 * rewound to the start, 2 rewinds and plays again; other values do nothing.
 */
package app.view.anim

import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer

class VideoCompletionListener(
    private val playerView: VideoPlayerControllerViewPlusMediaPLayer,
    private val mediaPlayer: MediaPlayer
): MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        Log.e("CameraAR-vpcvpmp", "mediaPlayer.OnCompletionListener(time: ${mp.currentPosition})")
        when (playerView.completeBehaviour) {
            0 -> {
                playerView.paused = true
                // From API 26 the seek uses SEEK_CLOSEST to land on the exact frame rather than a
                // nearby sync frame; older versions use the plain seekTo(int).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mediaPlayer.seekTo(mp.duration.toLong(), MediaPlayer.SEEK_CLOSEST)
                } else {
                    mediaPlayer.seekTo(mp.duration)
                }
            }

            1 -> {
                playerView.paused = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mediaPlayer.seekTo(0, MediaPlayer.SEEK_CLOSEST)
                } else {
                    mediaPlayer.seekTo(0)
                }
            }

            2 -> {
                playerView.paused = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mediaPlayer.seekTo(0, MediaPlayer.SEEK_CLOSEST)
                } else {
                    mediaPlayer.seekTo(0)
                }
                // Restarts through mp, the player that completed, while the seek went through the
                // stored mediaPlayer.
                mp.start()
            }
        }
    }
}
