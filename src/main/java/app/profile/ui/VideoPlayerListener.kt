/*
 * Drives one player set up by VideoClickListener. Once the player is ready, it cues the stored
 * video id at 0 s. It fades the player view in when playback starts, and on pause fades it out and
 * then hides it. It copies the current whole second into holder.extras and shows any player error
 * in a dialog.
 */
package app.profile.ui

import android.util.Log
import android.view.View
import androidx.activity.ComponentActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.profiles.PhotoViewHolder

internal class VideoPlayerListener(
    private val videoId: String,
    private val activity: ComponentActivity,
    private val playerView: YouTubePlayerView,
    private val holder: PhotoViewHolder
) : AbstractYouTubePlayerListener() {

    override fun onReady(youTubePlayer: YouTubePlayer) {
        // cueVideo loads the video without starting playback, so the user has to start it.
        youTubePlayer.cueVideo(this.videoId, 0f)
    }

    override fun onStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState
    ) {
        Log.w("CameraAR-pi", "youtubePlayerListener.onStateChange: $state")

        // Only PAUSED and PLAYING change the view; buffering, ended and other states leave it as
        // it is.
        when (state) {
            PlayerConstants.PlayerState.PAUSED -> {
                // Fade out the player when the video is paused
                val animator = playerView.animate()
                playerView.clearAnimation()
                animator
                    .alpha(0.0f) // Fade out the view by setting alpha to 0.0
                    .setDuration(300L) // Fade-out duration
                    .withEndAction {
                        // GONE rather than just transparent, so the hidden player takes no layout
                        // space until PLAYING or a new click makes it visible.
                        playerView.visibility = View.GONE // End the view after animation
                    }
            }

            PlayerConstants.PlayerState.PLAYING -> {
                // Ensure the playerView is visible when the video starts playing
                playerView.visibility = View.VISIBLE

                val animator = playerView.animate()
                playerView.clearAnimation()
                animator
                    .alpha(1.0f) // Make sure alpha is fully opaque
                    .setDuration(300L) // Fade-in duration
            }

            else -> {
            }
        }
    }

    override fun onCurrentSecond(
        youTubePlayer: YouTubePlayer,
        f: Float
    ) {
        // Truncates toward zero, so 12.9 s is stored as "12"; each call overwrites the previous
        // value.
        holder.extras["second"] = f.toInt().toString()
    }

    override fun onError(
        youTubePlayer: YouTubePlayer,
        error: PlayerConstants.PlayerError
    ) {
        // The dialog text is the name of the PlayerError enum value.
        DialogManager.showDialog(DialogManager(activity),
            0,
            "Youtube error",
            error.toString(),
        )
    }

}
