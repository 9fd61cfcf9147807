/*
 * Plays a YouTube video in a YouTubePlayerView, with fade transitions on enter and return.
 * onCreate reads the "url" and "startSeconds" extras, takes a video id from the URL and
 * initializes the player by hand with a PlayerListener. Once the player is ready, that listener
 * loads the video at the start time, and on every tick it writes the playback position back into
 * currentSeconds. The player view follows the activity lifecycle, and a fullscreen listener moves
 * the player's fullscreen view in and out of the content view. Setup exceptions and player errors
 * are shown in a dialog.
 */
package ru.talvomex.mmrs.profiles

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import base.BaseActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlin.jvm.internal.Ref
import android.app.SharedElementCallback
import android.transition.Fade
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.R
import java.net.URI

class YoutubeActivity : BaseActivity() {

    /**
     * Written by PlayerListener on each playback tick. getFloat gives 0 for a missing key, so this
     * is the start time only when the intent has no extras bundle at all.
     */
    var currentSeconds = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        // enable transitions
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        // The shared-element transition is matched by this name, so the launching activity must
        // use the same name.
        findViewById<View>(android.R.id.content).transitionName = "b"
        setEnterSharedElementCallback(object : SharedElementCallback() {})
        // The enter fade lasts 300 ms and the return fade 250 ms, both applied to the content
        // view.
        window.sharedElementEnterTransition =
            Fade().apply {
                addTarget(android.R.id.content)
                duration = 300
            }
        window.sharedElementReturnTransition =
            Fade().apply {
                addTarget(android.R.id.content)
                duration = 250
            }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.youtube)
        // Automatic initialization is turned off so the view can be initialized below with custom
        // player options.
        findViewById<YouTubePlayerView?>(R.id.youtube)?.let { playerView ->
            playerView.enableAutomaticInitialization = false
            // A missing url becomes an empty string, which is parsed the same way as any other
            // link.
            val link = intent.getExtras()?.getString("url") ?: ""

            val startSeconds = intent.getExtras()?.getFloat("startSeconds") ?: currentSeconds

            try {
                val videoId = Ref.ObjectRef<String>()
                // The id is held in a Ref so PlayerListener reads it when the player becomes
                // ready. A malformed link makes URI throw URISyntaxException, which the catch
                // below shows in a dialog.
                videoId.element = URI(link).videoId.orEmpty()
                val builder = IFramePlayerOptions.Builder()
                // The options enable the player's fullscreen button and its controls.
                builder.fullscreen(1)
                builder.controls(1)
                playerView.initialize(
                    PlayerListener(videoId, startSeconds, this@YoutubeActivity),
                    builder.build()
                )

                // Registering the view as a lifecycle observer lets the player follow the
                // activity's lifecycle.
                lifecycle.addObserver(playerView)

                playerView.addFullscreenListener( object : FullscreenListener {
                    // Remembers the view added on entering fullscreen, so exiting removes exactly
                    // that view.
                    private var shownFullscreenView: View? = null

                    override fun onExitFullscreen() {
                        shownFullscreenView?.let { findViewById<ViewGroup>(android.R.id.content).removeView(it) }
                        shownFullscreenView = null
                        Toast.makeText(this@YoutubeActivity, "EXIT fullscreen", Toast.LENGTH_LONG)
                            .show()
                    }

                    override fun onEnterFullscreen(fullscreenView: View, exitFullscreen: () -> Unit) {
                        findViewById<ViewGroup>(android.R.id.content).addView(fullscreenView)
                        shownFullscreenView = fullscreenView
                        Toast.makeText(this@YoutubeActivity, "ENTER fullscreen", Toast.LENGTH_LONG)
                            .show()
                    }
                })

            } catch (t: Exception) {
                    // The dialog's message is the exception's string form.
                    DialogManager.showDialog(DialogManager(this@YoutubeActivity),
                        0,
                        "Error",
                        "$t",
                        {},
                        0.0
                    )
            }
        }
    }

    class PlayerListener(
        private val videoId: Ref.ObjectRef<String>,
        private val startSeconds: Float,
        private val activity: YoutubeActivity
    ) : AbstractYouTubePlayerListener() {
        /**
         * The video is loaded only once the player is ready, at the start time fixed when the
         * activity was created.
         */
        override fun onReady(youTubePlayer: YouTubePlayer) {
            youTubePlayer.loadVideo(this.videoId.element, this.startSeconds)
        }

        override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
            // Fires repeatedly during playback, so currentSeconds tracks the latest position.
            this.activity.currentSeconds = second
        }

        override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
            // Player errors open a dialog that shows the error constant's name.
            DialogManager.showDialog(DialogManager(activity),
                    0,
                    "Youtube error",
                    error.toString(),
                    {},
                    0.0
                )
        }

    }
}
