package ru.talvomex.mmrs.profiles

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Toast
import base.BaseActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlin.jvm.internal.Ref
import listeners.FullscreenListener
import listeners.YouTubeListenerBase
import options.PlayerOptions
import player.PlayerError
import player.VideoPlayer
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.R
import transition.ElementCallback
import transition.FadeTransition
import java.net.URI

class YoutubeActivity : BaseActivity() {

    var currentSeconds = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        // enable transitions
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        // Shared elements are matched by transition name, so the launching side must use the same
        // name for the match to happen.
        findViewById<View>(android.R.id.content).transitionName = "b"
        setEnterSharedElementCallback(ElementCallback())
        window.sharedElementEnterTransition =
            FadeTransition().apply {
                addTarget(android.R.id.content)
                duration = 300
            }
        window.sharedElementReturnTransition =
            FadeTransition().apply {
                addTarget(android.R.id.content)
                duration = 250
            }

        // super.onCreate comes after requestFeature, which must run before content is added.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.youtube)
        findViewById<YouTubePlayerView?>(R.id.youtube)?.let { playerView ->
            playerView.setEnableAutomaticInitialization(false)
            val link = intent.getExtras()?.getString("url") ?: ""

            // Bundle.getFloat returns 0 for a missing key, so currentSeconds is used only when
            // there are no extras at all.
            val startSeconds = intent.getExtras()?.getFloat("startSeconds") ?: currentSeconds

            try {
                // The id is held in a Ref, and the listener reads it only once the player is
                // ready.
                val videoId = Ref.ObjectRef<String>()
                // A malformed link makes URI throw; the catch below shows the exception in a
                // dialog.
                videoId.element = youtubeVideoId(URI(link)).orEmpty()
                val builder = PlayerOptions.Builder()
                // The IFrame player parameters fs=1 and controls=1 show the fullscreen button and
                // the player controls.
                builder.set(1, "fs")
                builder.set(1, "controls")
                playerView.h(
                    PlayerListener(videoId, startSeconds, this@YoutubeActivity),
                    PlayerOptions(builder.params)
                )

                PlayerLifecycle.attach(playerView)

                playerView.a.add( object : FullscreenListener {
                    override fun onExitFullscreen() {
                        Toast.makeText(this@YoutubeActivity, "EXIT fullscreen", Toast.LENGTH_LONG)
                            .show()
                    }

                    override fun onEnterFullscreen(fullscreenView: View, exitFullscreen: () -> Unit) {
                        Toast.makeText(this@YoutubeActivity, "ENTER fullscreen", Toast.LENGTH_LONG)
                            .show()
                    }
                })

            } catch (t: Exception) {
                    DialogManager(this@YoutubeActivity).showDialog(
                        0,
                        "Error",
                        "$t",
                        {},
                        0.0
                    )
            }
        }
    }

    /**
     * Starts the video at startSeconds once the player is ready, and mirrors playback progress
     * into activity.currentSeconds.
     */
    class PlayerListener(
        private val videoId: Ref.ObjectRef<String>,
        private val startSeconds: Float,
        private val activity: YoutubeActivity
    ) : YouTubeListenerBase() {
        override fun onReady(youTubePlayer: VideoPlayer) {
            youTubePlayer.loadVideo(this.videoId.element, this.startSeconds)
        }

        override fun onCurrentSecond(youTubePlayer: VideoPlayer, second: Float) {
            this.activity.currentSeconds = second
        }

        /**
         * A null error is shown as the text "null".
         */
        override fun onError(youTubePlayer: VideoPlayer, error: PlayerError?) {
            DialogManager(activity)
                .showDialog(
                    0,
                    "Youtube error",
                    error.toString(),
                    {},
                    0.0
                )
        }

    }
}
