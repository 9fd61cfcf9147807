/*
 * Stores on holder.player the YouTubePlayer instance that the player library delivers to this
 * callback.
 */
package app.profile.ui

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import ru.talvomex.mmrs.profiles.PhotoViewHolder

internal class PlayerReadyListener(private val holder: PhotoViewHolder) : YouTubePlayerCallback {
    override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) {
        holder.player = youTubePlayer
    }
}
