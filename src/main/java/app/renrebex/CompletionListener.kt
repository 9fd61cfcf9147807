/*
 * Forwards MediaPlayer's completion callback as one event map that carries this wrapper and the
 * raw player. A null callback makes the listener do nothing.
 */
package app.renrebex

import android.media.MediaPlayer

/**
 * Reports playback end as isComplete; GarreTixVideo maps it to status 1.
 */
class CompletionListener(
    private val callback: ((Map<String, Any?>) -> Unit)?,
    private val player: MediaPlayerImpl
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        callback?.invoke(
            mapOf(
                "player" to player,
                "isComplete" to true,
                "internalPlayer" to mediaPlayer
            )
        )
    }
}
