/*
 * Shows one carousel item: a thumbnail loaded to fit the cell and, for videos, a YouTube player
 * with a play button over it. bind skips a url it already shows and re-cues an existing player. It
 * wires the loader and the player once per holder. It then either loads the thumbnail at once or,
 * when the cell has no width yet, posts a task to run after layout.
 */
package ru.talvomex.mmrs.profiles

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import api.model.ImageLoader
import app.profile.ui.BitmapLoadCallback
import app.profile.ui.PlayerReadyListener
import app.profile.ui.PostLayoutTask
import app.profile.ui.VideoClickListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.profiles.ProductCarouselAdapter.ItemData
import java.net.URI
import java.util.LinkedHashMap

class PhotoViewHolder(val container: ViewGroup) : RecyclerView.ViewHolder(container) {
    var currentUrl = ""
    var videoUrl = ""
    var extras: MutableMap<String, String> = LinkedHashMap()

    var attached = false
    var thumbnailLoader: ImageLoader? = null

    var player: YouTubePlayer? = null

    fun bind(item: ItemData) {
        val newUrl = item.url

        // An equal url returns early, leaving the shown image and the player untouched; a null url
        // is stored as empty text.
        if (currentUrl == newUrl) return

        currentUrl = newUrl ?: ""
        videoUrl = item.videoUrl ?: ""
        extras = item.options?.toMutableMap() ?: LinkedHashMap()

        // Only a player that is already ready is re-cued, and a url without an id cues an empty
        // id.
        player?.let {
            it.pause()
            try {
                val parsedVideoUrl = URI(videoUrl)
                val videoId = parsedVideoUrl.videoId
                it.cueVideo(videoId ?: "", 0f)
            } catch (e: Exception) {
                // a malformed video url leaves the player as it is
            }
        }

        // Set-up runs at most once per holder and only for a ComponentActivity context, which the
        // loader observes; in any other context thumbnailLoader stays null and no thumbnail is
        // loaded.
        if (!attached) when (val context = container.context) {
            is ComponentActivity -> {
                attached = true
                val newWidth = container.width
                val newHeight = container.height
                thumbnailLoader = ImageLoader(context, newWidth, newHeight).also { imageLoader ->
                    val callback = BitmapLoadCallback(this)
                    imageLoader.observe(context) { callback(it) }
                }

                container.findViewById<YouTubePlayerView?>(R.id.youtubePlayer)?.let { youTubePlayerView ->
                    // hand the player over at once if it is ready, otherwise once it gets ready
                    val playerCallback = PlayerReadyListener(this)
                    youTubePlayerView.getYouTubePlayerWhenReady(playerCallback)

                    container.findViewById<ImageView?>(R.id.videoButton)
                        ?.setOnClickListener(VideoClickListener(this, youTubePlayerView, this, context))
                }
            }
        }

        val dataBitmap = container.findViewById<ImageView>(R.id.imageView)
        // The old bitmap is hidden and cleared first, so a recycled cell does not show the
        // previous item while the new one loads.
        dataBitmap?.visibility = View.INVISIBLE
        dataBitmap?.setImageDrawable(null)

        if (container.width > 0) {
            Log.w(TAG, "[${container.hashCode()}][${absoluteAdapterPosition}] $currentUrl loading... (size: ${container.width}${container.height}) ")

            thumbnailLoader?.let { imageLoader ->
                imageLoader.requestedWidth = maxOf(container.width, container.height)
                imageLoader.requestedHeight = imageLoader.requestedWidth
                imageLoader.load(currentUrl, item.hash)
            }
        }
        else {
            // the size is not known before layout
            container.post(PostLayoutTask(this, item))
        }

        container.findViewById<ImageView?>(R.id.videoButton)?.visibility = if (item.isVideo) View.VISIBLE else View.GONE
    }

    /** Tapping a video's picture plays the video in the player laid over it. */
    fun onImageClickListener() {
        player?.play()
    }

    companion object {
        const val defaultIndex = 0

        private const val TAG = "CameraAR-pi"
    }
}
