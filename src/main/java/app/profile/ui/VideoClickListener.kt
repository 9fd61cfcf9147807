/*
 * Handles a tap on a gallery video. It fades the YouTubePlayerView in, calls
 * holder.onImageClickListener when the fade ends, and in release builds reports a product or
 * profile video event depending on the current activity. If holder.player is still null, it
 * extracts the video id from owner.videoUrl, initializes the view with a VideoPlayerListener,
 * registers the view as a lifecycle observer of the activity and adds a FullscreenCallback. Any
 * exception in that setup, including a bad link, is shown as an error dialog instead of
 * propagating.
 */
package app.profile.ui

import android.view.View
import androidx.activity.ComponentActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import app.activation.BuildType
import java.net.URI
import kotlin.jvm.internal.Ref
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.profiles.videoId
import ru.talvomex.mmrs.profiles.PhotoViewHolder
import ru.talvomex.mmrs.profiles.ProductActivity
import ru.talvomex.mmrs.reportEvent

internal class VideoClickListener(
    private val owner: PhotoViewHolder,
    private val playerView: YouTubePlayerView,
    private val holder: PhotoViewHolder,
    private val activity: ComponentActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val url = owner.videoUrl
        playerView.visibility = View.VISIBLE
        playerView.alpha = 0.0f


        // The end action runs only after the 300 ms fade finishes.
        playerView.animate().alpha(1.0f)
            .setDuration(300L) // Fade-in duration
            .withEndAction { holder.onImageClickListener() }


        if (QrActivator.buildType == BuildType.RELEASE) {
            // Nothing is reported when currentActivity or the result of its get() is null.
            MyApp.currentActivity?.get()?.let {
                if (it is ProductActivity) {
                    "touch_video_product".reportEvent(mapOf(
                            ("info_profile" to "profile_email".loadStringVar("")),
                            ("info_product" to "info_product".loadStringVar("")),
                            ("Device_ID" to owner.itemView.context.getAppDeviceId())
                        )
                    )
                } else {
                    "touch_video_profile".reportEvent(mapOf(
                            ("info_profile" to "profile_email".loadStringVar("")),
                            ("Device_ID" to owner.itemView.context.getAppDeviceId())
                        )
                    )
                }
            }
        }
        try {

            if (holder.player == null) {
                val videoId: String
                // A null id and a URI parse error both end up as the same Invalid link message in
                // the dialog.
                try {
                    videoId = URI(url).videoId
                        ?: throw Exception("Invalid link: \"$url\"")
                } catch (e: Exception) {
                    throw Exception("Invalid link: \"$url\"")
                }

                val optionsBuilder = IFramePlayerOptions.Builder()
                optionsBuilder.fullscreen(1) // fullscreen button
                optionsBuilder.controls(1) // player controls
                val playerOptions = optionsBuilder.build()

                playerView.initialize(
                    VideoPlayerListener(videoId, activity, playerView, holder),
                    playerOptions
                )



                // Lets the player view receive the activity's lifecycle events.
                activity
                    .lifecycle
                    .addObserver(playerView)


                // A new holder for each setup; FullscreenCallback uses it to remove the view it
                // added.
                val fullScreenHolder = Ref.ObjectRef<View?>()
                playerView.addFullscreenListener(FullscreenCallback(activity, fullScreenHolder))
            }

        } catch (e: Exception) {
            DialogManager.showDialog(DialogManager(activity),
                0,
                "Youtube Error",
                e.localizedMessage.toString()
            )
        }

    }
}
