package app.profile.ui

import playerlisteners.PlayerCallback
import ru.talvomex.mmrs.profiles.PhotoViewHolder
import videoplayer.VideoPlayer

internal class PlayerReadyListener(private val holder: PhotoViewHolder) : PlayerCallback {
    /**
     * Setting player marks setup as done; VideoClickListener initializes only while this is null.
     */
    override fun onPlayerReady(youTubePlayer: VideoPlayer) {
        holder.player = youTubePlayer
    }
}
