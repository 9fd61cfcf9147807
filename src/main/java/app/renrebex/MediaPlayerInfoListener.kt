/*
 * Forwards MediaPlayer info events to an optional map callback tagged with the owning
 * MediaPlayerImpl and the what and extra codes, and returns true for every info event.
 */
package app.renrebex

import android.media.MediaPlayer

internal class MediaPlayerInfoListener(val callback: ((Map<String, Any?>) -> Unit)?, val owner: MediaPlayerImpl) : MediaPlayer.OnInfoListener {


    override fun onInfo(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        if (callback != null)
                callback(
                    mapOf(
                        "player" to owner,
                        "isInfo" to true,
                        "internalPlayer" to player,
                        "what" to what,
                        "extra" to extra
                    )
                )
        return true
    }

}
