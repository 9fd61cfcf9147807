package app.renrebex

import android.media.MediaPlayer

/**
 * Forwards the new size as isSizeChanged. The GarreTixVideo listener has no branch for it, and
 * unlike the other listeners this map carries no internalPlayer.
 */
class VideoSizeListener(
    private val callback: ((Map<String, Any?>) -> Unit)?,
    private val player: MediaPlayerImpl
) : MediaPlayer.OnVideoSizeChangedListener {
    override fun onVideoSizeChanged(
        mediaPlayer: MediaPlayer?,
        width: Int,
        height: Int
    ) {
        callback?.invoke(
            mapOf(
                "player" to player,
                "isSizeChanged" to true,
                "width" to width,
                "height" to height,
            )
        )
    }
}
