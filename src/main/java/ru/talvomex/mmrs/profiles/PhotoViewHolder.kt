package ru.talvomex.mmrs.profiles

import S3.e_2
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
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import ru.talvomex.mmrs.profiles.ProductCarouselAdapter.ItemData
import java.net.URI
import java.util.LinkedHashMap

class PhotoViewHolder(val container: ViewGroup) : RecyclerView.ViewHolder(container) {
    var currentUrl = ""
    var videoUrl = ""
    var extras: Map<String, String> = LinkedHashMap()

    var attached = false
    var thumbnailLoader: ImageLoader? = null

    var player: e_2? = null

    fun bind(item: ItemData) {
        val newUrl = item.url

        if (currentUrl == newUrl) return

        currentUrl = newUrl ?: ""
        videoUrl = item.videoUrl ?: ""
        extras = item.extras ?: LinkedHashMap()

        player?.let {
            it.pause()
            try {
                val parsedVideoUrl = URI(videoUrl)
                val videoId = parsedVideoUrl.videoId
                it.e(videoId ?: "", 0f)
            } catch (e: Exception) {
                // a malformed video url leaves the player as it is
            }
        }

        if (!attached) when (val context = container.context) {
            is ComponentActivity -> {
                attached = true
                val newWidth = container.width
                val newHeight = container.height
                thumbnailLoader = ImageLoader(context, newWidth, newHeight).also { imageLoader ->
                    imageLoader.observe(context, BitmapLoadCallback(this))
                }

                container.findViewById<YouTubePlayerView?>(R.id.youtubePlayer)?.let { youTubePlayerView ->
                    // hand the player over at once if it is ready, otherwise once it gets ready
                    val playerCallback = PlayerReadyListener(this)
                    val legacyPlayerView = youTubePlayerView.b
                    if (legacyPlayerView.d)
                        playerCallback.a(legacyPlayerView.a.youtubePlayer)
                    else
                        legacyPlayerView.f.add(playerCallback)

                    container.findViewById<ImageView?>(R.id.videoButton)
                        ?.setOnClickListener(VideoClickListener(this, youTubePlayerView, this, context))
                }
            }
        }

        val dataBitmap = container.findViewById<ImageView>(R.id.imageView)
        dataBitmap?.visibility = View.INVISIBLE
        dataBitmap?.setImageDrawable(null)

        if (container.width > 0) {
            Log.w(TAG, "[${container.hashCode()}][${c()}] $currentUrl loading... (size: ${container.width}${container.height}) ")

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

    companion object {
        const val defaultIndex = 0

        private const val TAG = "CameraAR-pi"
    }
}
