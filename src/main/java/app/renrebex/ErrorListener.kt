/*
 * Turns a MediaPlayer error into an isError event whose Exception message carries the what and
 * extra codes.
 */
package app.renrebex

import android.media.MediaPlayer

class ErrorListener(
    private val callback: ((Map<String, Any?>) -> Unit)?,
    private val player: MediaPlayerImpl
) : MediaPlayer.OnErrorListener {
    override fun onError(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        // 1 marks the player as failed
        player.state = 1
        callback?.invoke(
            mapOf(
                "player" to player,
                "isError" to true,
                "internalPlayer" to mediaPlayer,
                "error" to Exception("Error in player:$mediaPlayer, what: $what, extra: $extra")
            )
        )
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true
    }
}
