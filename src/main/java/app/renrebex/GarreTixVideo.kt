/*
 * Binds one AR marker's video to a player shared through VideoPlayerHolder. The constructor picks
 * a player type, reuses or replaces the holder under playerKey(), and turns the player's event
 * maps into setVideoStatus calls. Playback starts only once the marker is found (onFound) and the
 * player is prepared (isReady), whichever comes second. onLost pauses the player and dispose
 * releases the holder. setVideoStatus keeps the previous status so that leaving buffering posts an
 * isBuffering false signal.
 */
package app.renrebex

import android.app.Activity
import android.util.Log
import app.activation.AppConstants
import api.model.IndexModel
import cn.garretix.Vec2I
import cn.garretix.sdk.RenreBex
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.getStatParamsMarker
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.reportEvent
import kotlin.random.Random

/**
 * Adapts RenreBex to a shared player stored in VideoPlayerHolder under playerKey(). Every later
 * call looks the holder up again by key, so a missing holder or player turns the call into a no-op
 * or a 0/false result.
 */
class GarreTixVideo(data: IndexModel?, arMapIndex: Int, extra: String) :
    RenreBex(data, arMapIndex) {
    // status value used for the buffering state
    private val bufferingStatus = 2
    /**
     * Once true, onFound, onLost and the open methods return early; setDisposed can clear it
     * again.
     */
    private var disposed = false

    // last status passed to setVideoStatus, -10 until the first one arrives
    private var videoStatus = -10
    /**
     * extra and instanceId stay at their defaults if init finds no current Activity, and
     * playerKey() is then built from those defaults.
     */
    private var extra = ""
    private var instanceId = 0

    /**
     * Example: meta name "clip", arMapIndex 3 and extra "x" give "clip-3-42x" for category 1 with
     * instanceId 42, and "clip-3x" otherwise. A null name becomes "?", and missing meta gives
     * "?-3x". Instances outside category 1 with equal name, index and extra share one holder.
     */
    fun playerKey(): String {
        return data?.meta?.let {
            "${it.name ?: "?"}-${
                // mode 1 gets a per-instance key
                if (it.category == 1) {
                    "${arMapIndex}-${instanceId}${extra}"
                } else "$arMapIndex$extra"
            }"
        }
            ?: "?-$arMapIndex$extra"
    }

    init {
        run {
            // Without a current Activity the whole block is skipped: no holder or listener is set
            // up, and player, data and arMapIndex are not assigned here.
            val context = MyApp.currentActivity?.get() as? Activity ?: return@run
            this.instanceId = Random.nextInt(
                0,
                1_000_000
            )
            this.extra = extra

            val key = playerKey()

            // player type: 0 for enabled media of a listed type, 1 otherwise
            val targetType = when {
                // Type 0 needs three things: the marker's first mediaContent index must resolve in
                // mediaTable, meta.checked must be true, and that media's type must be listed in
                // AppConstants.mediaTypes. A missing arMap entry or mediaContent index yields 1.
                data?.arMap?.getOrNull(arMapIndex)?.mediaContent?.getOrNull(0)?.let { mediaIndex ->
                    data.mediaTable?.getOrNull(mediaIndex).let { media ->
                        data.meta.checked?.takeIf { it } != null && media?.type in AppConstants.mediaTypes
                    }
                } == true -> 0
                else -> 1
            }

            Log.w(TAG, "UVMatrix RenreBex2[$key].type: $targetType")

            // An existing holder under the same key is reused, so instances with equal keys drive
            // one player.
            var holder = VideoPlayerHolder.players[key] ?: VideoPlayerHolder.create(
                context,
                targetType,
                key
            )
            // A holder made for another type, or with a different Activity than the current one,
            // is released and rebuilt.
            if (holder.type != targetType || holder.context != context) {
                holder.release()
                holder = VideoPlayerHolder.create(context, targetType, key)
            }

            holder.ensurePlayer()
            holder.player?.load()
            // Each branch's let returns Unit, which is non-null, so the elvis chain stops at the
            // first true flag. The order is isReady, isComplete, isError, isBuffering. Maps with
            // none of these flags are ignored.
            holder.player?.setEventListener(
                CallbackAdapter { config ->
                    config.takeIf { it["isReady"] == true }?.let {
                        isOpening = false
                        // prepared lets a later onFound start playback, and setVideoStatus(0)
                        // plays at once if found is already set.
                        prepared = true
                        setVideoStatus(0)
                    } ?: config.takeIf { it["isComplete"] == true }?.let {
                        setVideoStatus(1)
                    } ?: config.takeIf { it["isError"] == true }?.let {
                        isOpening = false
                        setVideoStatus(-1)
                    } ?: config.takeIf { it["isBuffering"] == true }?.let {
                        setVideoStatus(bufferingStatus)
                    }
                }
            )

            player = holder

            this.arMapIndex = arMapIndex
            this.data = data
        }
    }

    /**
     * Like the other getters, a missing holder or player reads as 0 or false, and Long positions
     * are truncated with toInt().
     */
    override fun currentBufferedPosition(): Int {
        return VideoPlayerHolder.find(playerKey())?.player?.getBufferedPosition2()?.toInt()
            ?: 0
    }

    override fun currentPosition(): Int {
        return VideoPlayerHolder.find(playerKey())?.player?.getCurrentPosition()?.toInt() ?: 0
    }

    override fun dispose() {
        Log.w(
            TAG,
            "RenreBex2(${playerKey()}) dispose()"
        )
        disposed = true
        // release() acts on the holder shared by every instance with the same key.
        VideoPlayerHolder.find(playerKey())?.release()
        sendVideoPlayEndSignalIfNeed(this)
    }

    override fun duration(): Int {
        return VideoPlayerHolder.find(playerKey())?.player?.getDuration()?.toInt() ?: 0
    }

    override fun firstFrameReady(): Boolean {
        return VideoPlayerHolder.find(playerKey())?.player?.isFirstFrameReady() ?: false
    }

    override fun getSize(): Vec2I {
        val holder = VideoPlayerHolder.find(playerKey()) ?: return Vec2I(0, 0)
        return Vec2I(holder.player?.getWidth() ?: 0, holder.player?.getHeight() ?: 0)
    }

    override fun isDisposed(): Boolean {
        return disposed
    }

    /**
     * This is true only when the texture id is non-null and non-negative and the first frame has
     * arrived.
     */
    override fun isRenderTextureAvailable(): Boolean {
        val playerImpl = VideoPlayerHolder.find(playerKey())?.player ?: return false
        val id = playerImpl.getTextureId()
        val availible = id != null && id >= 0 && playerImpl.isFirstFrameReady()
        return availible
    }

    override fun onFound() {
        if (disposed) {
            Log.w(
                TAG,
                "RenreBex2(${playerKey()}) onFound() Early exit (is disposed)"
            )
            return
        }
        // found is set before the prepared check, so a READY status that arrives later still
        // starts playback through setVideoStatus(0).
        found = true
        if (!prepared) {
            Log.w(
                TAG,
                "RenreBex2(${playerKey()}) onFound() Early exit (not prepared)"
            )
            return
        }
        Log.w(
            TAG,
            "RenreBex2(${playerKey()}) .onFound() Play()"
        )
        play()
        sendVideoResumeSignalIfNeed(this, this.path)
    }

    override fun onLost() {
        if (disposed) return
        Log.w(TAG, "RenreBex2(${playerKey()}) onLost")
        found = false
        pause()
        sendVideoPauseSignalIfNeed(this)
    }

    override fun openStreamingVideo(url: String, textureId: Int) {
        if (disposed) return
        path = url ?: ""
        // prepared stays false until the next isReady event, so onFound does not play in between.
        isOpening = true
        prepared = false

        Log.w(
            TAG,
            "RenreBex2.openStreamingVideo(url:\"$url\", texid: $textureId) VideoPlayer.get(${playerKey()}).setUrl().setTextureId()"
        )
        VideoPlayerHolder.find(playerKey())?.let { holder ->
            val targetUrl = url ?: ""
            // A different source reloads through setUrl2 and prepare2. The same source only
            // retargets the texture.
            if (holder.source != targetUrl) {
                holder.ensurePlayer()
                holder.player?.setUrl2(targetUrl)
                holder.player?.prepare2()
            }
            holder.player?.setTextureId(textureId)
        }
        sendVideoOpenSignalIfNeed(this, this.path)
    }

    override fun openTransparentVideoFile(url: String?, textureId: Int) {
        if (disposed) return
        url ?: return
        openStreamingVideo(url, textureId)
    }

    override fun openVideoFile(url: String, textureId: Int) {
        if (disposed) return
        url ?: return
        openStreamingVideo(url, textureId)
    }

    override fun pause() {
        VideoPlayerHolder.find(playerKey())?.pausePlayer()
    }

    override fun play() {
        VideoPlayerHolder.find(playerKey())?.let {
            // ensurePlayer runs before start, as in seekTo, so the call goes to whatever player
            // the holder provides at that moment.
            it.ensurePlayer()
            it.player?.start()
        }
    }

    override fun secondFrameReady(): Boolean {
        return VideoPlayerHolder.find(playerKey())?.player?.hasSecondFrame() ?: false
    }

    override fun seekTo(position: Int) {
        VideoPlayerHolder.find(playerKey())?.let {
            it.ensurePlayer()
            it.player?.seek(position.toLong())
        }
    }

    override fun setDisposed(value: Boolean) {
        disposed = value
    }

    override fun setLoop(value: Boolean) {
        VideoPlayerHolder.find(playerKey())?.player?.setLoop(value)
    }

    override fun setMute(value: Boolean) {
        VideoPlayerHolder.find(playerKey())?.player?.setMute(value)
    }

    // status: -1 error, 0 ready, 1 completed, bufferingStatus buffering
    override fun setVideoStatus(status: Int) {
        val buffering = bufferingStatus
        // Example: statuses 2 then 0 post isBuffering true, then play and post isBuffering false.
        // A 0 or 1 that arrives while not found returns before videoStatus is updated. In that
        // case a prior buffering status stays recorded and no false signal is posted.
        when (status) {
            -1 -> {
                Log.w(TAG, "RenreBex2(${playerKey()}) status become ERROR")
                if (videoStatus == buffering) {
                    AppConstants.signalBuffering.postValue(mapOf(
                            "path" to path,
                            "isBuffering" to false
                        )
                    )
                }
            }

            0 -> {
                if (!found) {
                    Log.w(
                        TAG,
                        "RenreBex2(${playerKey()}) status become READY. Early exit (not found)"
                    )
                    return
                }
                Log.w(
                    TAG,
                    "RenreBex2(${playerKey()}) status become READY. Play()"
                )
                // This is reached only when found is set, and VIDEO_VIEW is reported on each READY
                // status while found.
                play()
                sendVideoPlayStartSignalIfNeed(this, path)
                "VIDEO_VIEW".reportEvent(data.getStatParamsMarker(arMapIndex))
                if (videoStatus == buffering) {
                    AppConstants.signalBuffering.postValue(mapOf(
                            "path" to path,
                            "isBuffering" to false
                        )
                    )
                }
            }

            1 -> {
                if (!found) return
                Log.w(
                    TAG,
                    "RenreBex2(${playerKey()}) status become COMPLETED. getLoop(): ${
                        VideoPlayerHolder.find(playerKey())?.player?.isLooping() ?: true
                    }"
                )
                // A missing player counts as looping here, because null != false; play() then
                // finds no holder either.
                if (VideoPlayerHolder.find(playerKey())?.player?.isLooping() != false) {
                    play()
                }
                // The loop signal, the VIDEO_VIEWED event and the signalLoop post all run on every
                // completion while found, looping or not.
                sendVideoPlayLoopSignalIfNeed(this)
                "VIDEO_VIEWED".reportEvent(data.getStatParamsMarker(arMapIndex))
                AppConstants.signalLoop.postValue(path)
                if (videoStatus == buffering) {
                    AppConstants.signalBuffering.postValue(mapOf(
                            "path" to path,
                            "isBuffering" to false
                        )
                    )
                }
            }

            // bufferingStatus is 2, so this branch takes status 2.
            buffering -> {
                Log.w(TAG, "RenreBex2(${playerKey()}) status become BUFFERING")
                AppConstants.signalBuffering.postValue(mapOf(
                        "path" to path,
                        "isBuffering" to true
                    )
                )
            }

            else -> Log.w(TAG, "RenreBex2(${playerKey()}) status become UNDEFINED")
        }
        // The status is recorded only when no branch returned early, and the next call compares
        // against it.
        videoStatus = status
    }

    override fun update() {
        VideoPlayerHolder.find(playerKey())?.player?.setTextureId(null)
    }

    override fun url(): String {
        // Returns the holder's source, or "" without a holder, while path holds the URL last
        // requested.
        return VideoPlayerHolder.find(playerKey())?.source ?: ""
    }
}
