/*
 * Keeps a static registry of video holders by id and builds each holder's player lazily. create
 * registers the holder and replaces any earlier holder with that id. ensurePlayer then builds a
 * texture-generating, looping MediaPlayerImpl or an ArviExoPlayer and binds it to the activity.
 */
package app.renrebex

import android.app.Activity
import android.util.Log

class VideoPlayerHolder(activity: Activity, val type: Int) {
    companion object {


        // player type backed by MediaPlayerImpl
        const val TEXTURE_TYPE = 1

        internal val players: MutableMap<String, VideoPlayerHolder> = mutableMapOf()

        fun find(playerId: String): VideoPlayerHolder? = players[playerId]

        fun create(activity: Activity, type: Int, playerId: String): VideoPlayerHolder {
                // Any type other than 1 falls back to 0, e.g. 5 gives 0.
                val arType = when (type) {
                    0 -> 0;
                    1 -> TEXTURE_TYPE;
                    else -> 0;
                }
                val holder = VideoPlayerHolder(activity, arType)
                players[playerId] = holder
                holder.playerId = playerId
                return holder
            }
    }
    internal val context = activity
    var player: VideoPlayer? = null
    var initialized = false
    var playerId  = ""
    var source = ""

    fun ensurePlayer() {

        // The flag makes later calls reuse the player; release clears it.
        if (initialized) return

        if (type == 0) {
            player = ArviExoPlayer();
        } else if (type == TEXTURE_TYPE) {
            val p = MediaPlayerImpl()
            p.generateTexture = true
            p.url = ""
            p.setLoop(true);
            player = p;
        } else {
            player = ArviExoPlayer();
        }

        player?.withContext(context);
        initialized = true

    }


    fun pausePlayer() {
        this.ensurePlayer()
        Log.w("CameraAR-vp","videoPlayer[" + this.playerId + "].pause()")
        player?.pause();
    }

    fun release() {
        player?.release();
        player = null;
        // Removes the entry only if it still points at this holder, so releasing a holder that a
        // later create replaced under the same id leaves the newer one registered.
        if (players[playerId] === this) players.remove(playerId);
        playerId = ""
        source = "";
        initialized = false
    }

}
