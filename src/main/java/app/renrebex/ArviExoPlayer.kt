/*
 * Wraps an ExoPlayer so a GL renderer can draw its video from an external OES texture and control
 * playback through the VideoPlayer interface. withContext must run first, because it builds the
 * player and picks the main looper. Until then, and after release, every call does nothing or
 * returns a default. Commands are posted to that looper through runOnPlayerThread, while getters
 * block in runOnLooperAndWait until the looper has read the value. The render thread calls
 * setTextureId each frame: it creates the texture once, posts a SurfaceAttachTask for it, and
 * refreshes playerState when a new frame has been counted.
 */
package app.renrebex

import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.camera.ViewHideAndPreviewTask
import app.gl.checkGlErrorWithPrefix
import ru.talvomex.mmrs.isMain
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

private const val TAG = "CameraAR-arvi-exo"

class ArviExoPlayer(): VideoPlayer {

    private var player: ExoPlayer? = null
    /**
     * Supplies the texture name, transform matrix and frame counters read below; within this class
     * it is only released and cleared, in release().
     */
    internal var playerState: GlTextureHolder? = null
    override fun hasSecondFrame(): Boolean {
        return ready
    }

    private var errorListener: ((Exception) -> Unit)? = null
    /**
     * Set by setTextureId once a counted frame has been updated, and cleared by setUrl2 and
     * release; hasSecondFrame and isFirstFrameReady both report this one flag.
     */
    private var ready = false

    private var looper: Looper? = null

    /**
     * Cleared by load(); after that, setTextureId never generates a texture itself and only uses
     * names passed in.
     */
    private var textureEnabled = true

    /**
     * Texture name already sent to the player but not yet visible in playerState, with -1 meaning
     * none. It stands in as the old name, so later setTextureId calls neither generate nor attach
     * a second texture.
     */
    private var pendingTexName: Int = -1

    /**
     * Kept so that setEventListener can remove the previous listener, leaving at most one
     * registered by this class.
     */
    private var eventListener: Player.Listener? = null

    /**
     * Returns silently when no player exists; otherwise play() runs inline on the looper thread or
     * is posted to it.
     */
    override fun start() {
        (player ?: return).let { player ->
            runOnPlayerThread { player.play() }
        }
    }

    override fun prepare2() {
        val player = player ?: return
        runOnPlayerThread { player.prepare() }
    }

    /**
     * Volume restored on unmute, starting at full volume.
     */
    private var savedVolume = 1f
    override fun setMute(mute: Boolean) {
        val player = player ?: return
        runOnPlayerThread {
            if (mute) {
                // Only a non-zero volume is saved, so muting twice keeps the real level: volume
                // 0.6 saves 0.6, a second mute sees 0 and keeps 0.6, and unmute restores 0.6.
                if (player.volume != 0f) savedVolume = player.volume
                player.volume = 0f
            } else {
                player.volume = savedVolume
            }
        } // mute
    }



    override fun setLoop(loop: Boolean) {
        val player = player ?: return
        runOnPlayerThread {
            // REPEAT_MODE_ONE repeats the current item only.
            player.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }
    }

    override fun seek(position: Long) {
        val player = player ?: return
        // The position is in milliseconds within the current media item, not across a playlist.
        runOnPlayerThread { player.seekTo(player.currentMediaItemIndex, position) }
    }

    override fun load() {
        // Switches off texture generation in setTextureId; playback state is untouched.
        textureEnabled = false
    }


    /**
     * @return OpenGL texture id (GLES11Ext.GL_TEXTURE_EXTERNAL_OES) the player renders into
     */
    override fun getTextureId(): Int? {
        return playerState?.texName
    }


    override fun getCurrentPosition(): Long {
            val player = player ?: return 0L
            var result = 0L
            // A warning is logged because a caller off the main thread blocks until the main
            // looper runs the read.
            if (!Thread.currentThread().isMain)
                Log.w(TAG, "onLooperAwait getCurrentPosition():Long")

            // When the looper is null, runOnLooperAndWait returns without running the block, so
            // the initial 0 is returned.
            runOnLooperAndWait {
                result = player.currentPosition
            }
            return result
        }

    override fun isLooping(): Boolean {
            val player = player ?: return false
            var result = false
            // A repeat mode other than OFF matches setLoop(true).
            runOnLooperAndWait {
                result = player.repeatMode != Player.REPEAT_MODE_OFF
            }
            return result
        }

    override fun getDuration(): Long? {
            val player = player ?: return null
            var result = 0L
            if (! Thread.currentThread().isMain)
                Log.w(TAG, "onLooperAwait getDuration():Long?")
            runOnLooperAndWait {
                result = player.duration
            }
            return result
        }

    override fun getBufferedPosition2(): Long {
            var result = 0L
            val player = player ?: return 0L
            if (!Thread.currentThread().isMain)
                Log.w(TAG, "onLooperAwait getBufferedPosition():Long")
            runOnLooperAndWait {
                result = player.bufferedPosition
            }
            return result
        }


    /**
     * Falls back to a column-major matrix that keeps s and maps t to 1 - t, a vertical flip: (0.3,
     * 0.2) becomes (0.3, 0.8).
     */
    override fun getTransformMatrix(): FloatArray {
            val m = playerState?.texMatrix
            return if (m != null) m else floatArrayOf(
                1f, 0f, 0f, 0f,
                0f, -1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 1f, 0f, 1f,
            )
        }



    /**
     * Changes source for an existing ExoPlayer instance
     */
    override fun setUrl2(url: String) {
        val player = this.player ?: return
        // Cleared before the switch, so callers wait for a frame from the new source before
        // treating the video as ready again.
        ready = false

        runOnPlayerThread {
            MediaItem.fromUri(url).let { item ->
                Log.w(TAG, "setUrl($url) ")
                // Passing true resets the position to the start of the new item. This call does
                // not prepare the player; that is prepare2's job.
                player.setMediaItem(item, true)
            }
        }
    }


    override fun setTextureId(glTexName: Int?) {
        // The old name comes from playerState, or from pendingTexName while the attach is still in
        // flight.
        val glTextureOld: Int = playerState?.texName ?: pendingTexName
        // A null argument keeps the current texture, so callers can pass null on every frame after
        // the first.
        var glTexture: Int = glTexName ?: glTextureOld

        // A texture is generated only when none exists anywhere and none was passed. Example: the
        // first call with null sees old -1 and new -1, generates one (say 5), and later calls see
        // 5 and skip this block.
        if (textureEnabled && glTextureOld < 0 && glTexture < 0) {
            TAG.checkGlErrorWithPrefix("befor generateTextureId")
            val textureHandle = IntArray(1) { 0 }
            GLES20.glGenTextures(1, textureHandle, /* texture_offset = */ 0)
            TAG.checkGlErrorWithPrefix("after generateTextureId glGenTextures")

            glTexture = textureHandle[0]
            val oldBinding = intArrayOf(0)
            // The current GL_TEXTURE_2D binding is saved before binding the new texture, then
            // restored afterwards, so the caller's GL state is left as it was.
            GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, oldBinding, 0)
            TAG.checkGlErrorWithPrefix("after generateTextureId glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, $oldBinding, 0)")

            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, glTexture)
            TAG.checkGlErrorWithPrefix("after generateTextureId GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, $glTexture)")

            // Linear filtering and clamp-to-edge are set here, once, when the texture is created.
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            TAG.checkGlErrorWithPrefix("after generateTextureId GLES20.glTexParameteri 1")
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            TAG.checkGlErrorWithPrefix("after generateTextureId GLES20.glTexParameteri 2")
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            TAG.checkGlErrorWithPrefix("after generateTextureId GLES20.glTexParameteri 3")
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            TAG.checkGlErrorWithPrefix("after generateTextureId GLES20.glTexParameteri 4")

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, oldBinding[0])
            TAG.checkGlErrorWithPrefix("after generateTextureId GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ${oldBinding[0]})")
            Log.w(TAG, "generateTextureId() -> $glTexture oldBinding: ${oldBinding[0]}")
        }

        // replace
        if (glTextureOld != glTexture) {
            val player = player
            // A changed name is attached only when a player exists and playerState does not
            // already hold that name.
            when {
                player == null -> {} // player destroyed, skip
                glTexture != (playerState?.texName ?: -1) -> {

                    // Recorded before posting, so a setTextureId call that comes before the task
                    // runs sees the name as old and posts nothing more.
                    pendingTexName = glTexture
                    runOnPlayerThread (
                        SurfaceAttachTask(player, this, glTexture)
                    )
                }
            }
        }

        // update
        val playerState2 = playerState
        // The update runs only when the holder has counted more frames than it has applied; then
        // ready turns true and updateFrame brings the texture up to date.
        if (playerState2 != null && playerState2.frameCount > playerState2.updatedCount) {
            ready = true
            playerState2.updateFrame()

            Log.w(TAG, "after updateFrame updateTexImage (glTexture: $glTexName, oldGlTexture: ${playerState?.texName})")
        }

    }



    override fun isFirstFrameReady(): Boolean {
        return ready
    }



    override fun setEventListener(onEvent: ((Map<String, Any?>) -> Unit)?) {
        val player = this.player ?: return
        player.run {

            object : Player.Listener {


                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    Log.w(TAG, "exoplayer: isPlaying: ${if (isPlaying) "Yes" else "No"}")
                }

                override fun onEvents(player: Player, events: Player.Events) {
                    // Only playback-state or play-when-ready changes pass; any other batch of
                    // events is ignored.
                    if (!events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED) && !events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED)) return
                    // The values 1 to 4 are the states named in each branch's log line, and each
                    // is turned into a small map for onEvent.
                    when (player.playbackState) {
                        1 -> {
                            Log.w(TAG, "exoplayer: STATE_IDLE")
                            onEvent?.invoke(mapOf("isIdle" to true))
                        }
                        2 -> {
                            Log.w(TAG, "exoplayer: STATE_BUFFERING")
                            onEvent?.invoke(mapOf("isBuffering" to true))
                        }
                        3 -> {
                            Log.w(TAG, "exoplayer: STATE_READY")
                            onEvent?.invoke(mapOf(
                                "isReady" to true,
                                "isBuffering" to false,
                            ))
                        } // event
                        4 -> {
                            Log.w(TAG, "exoplayer: STATE_ENDED")
                            onEvent?.invoke(mapOf("isComplete" to true))
                        }
                    } // when
                }

                override fun onPlayerError(error: PlaybackException) {
                    // The list starts with the top message, then adds each cause's message in
                    // order. The loop stops at the end of the chain or at a cause that is its own
                    // cause.
                    val flatten = error.localizedMessage.let {

                        listOf(it).toMutableList().let {
                            var cause: Throwable? = error.cause
                            while (cause != null && cause.cause != cause) {
                                it.add(cause.localizedMessage)
                                cause = cause.cause
                            }
                            it
                        }
                    }
                    // Known codes become their names for the log only. Any other code reads as
                    // custom at 1000000 or above, and as invalid below that.
                    val code = when (error.errorCode) {
                        1000 -> "ERROR_CODE_UNSPECIFIED"
                        1001 -> "ERROR_CODE_REMOTE_ERROR"
                        1002 -> "ERROR_CODE_BEHIND_LIVE_WINDOW"
                        1003 -> "ERROR_CODE_TIMEOUT"
                        1004 -> "ERROR_CODE_FAILED_RUNTIME_CHECK"

                        2000 -> "ERROR_CODE_IO_UNSPECIFIED"
                        2001 -> "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED"
                        2002 -> "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT"
                        2003 -> "ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE"
                        2004 -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
                        2005 -> "ERROR_CODE_IO_FILE_NOT_FOUND"
                        2006 -> "ERROR_CODE_IO_NO_PERMISSION"
                        2007 -> "ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED"
                        2008 -> "ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE"

                        3001 -> "ERROR_CODE_PARSING_CONTAINER_MALFORMED"
                        3002 -> "ERROR_CODE_PARSING_MANIFEST_MALFORMED"
                        3003 -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
                        3004 -> "ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED"

                        4001 -> "ERROR_CODE_DECODER_INIT_FAILED"
                        4002 -> "ERROR_CODE_DECODER_QUERY_FAILED"
                        4003 -> "ERROR_CODE_DECODING_FAILED"
                        4004 -> "ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES"
                        4005 -> "ERROR_CODE_DECODING_FORMAT_UNSUPPORTED"

                        5001 -> "ERROR_CODE_AUDIO_TRACK_INIT_FAILED"
                        5002 -> "ERROR_CODE_AUDIO_TRACK_WRITE_FAILED"
                        5003 -> "ERROR_CODE_AUDIO_TRACK_OFFLOAD_WRITE_FAILED"

                        6000 -> "ERROR_CODE_DRM_UNSPECIFIED"
                        6001 -> "ERROR_CODE_DRM_SCHEME_UNSUPPORTED"
                        6002 -> "ERROR_CODE_DRM_PROVISIONING_FAILED"
                        6003 -> "ERROR_CODE_DRM_CONTENT_ERROR"
                        6004 -> "ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"
                        6005 -> "ERROR_CODE_DRM_DISALLOWED_OPERATION"
                        6006 -> "ERROR_CODE_DRM_SYSTEM_ERROR"
                        6007 -> "ERROR_CODE_DRM_DEVICE_REVOKED"
                        6008 -> "ERROR_CODE_DRM_LICENSE_EXPIRED"

                        7000 -> "ERROR_CODE_VIDEO_FRAME_PROCESSOR_INIT_FAILED"
                        7001 -> "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED"

                        else -> if (error.errorCode >= 1000000) "custom error code" else "invalid error code"
                    }
                    Log.e(TAG, "exoplayer: ERROR $code\n${flatten.joinToString("\n" )}")
                    // Listeners get the PlaybackException itself along with the ExoPlayer
                    // instance, and errorListener is then called with the same error.
                    onEvent?.invoke(mapOf("player" to this, "isError" to true, "internalPlayer" to player, "error" to error))
                    errorListener?.invoke(error)
                }
            } // listener
        }.let {
            // The old listener is removed before the new one is added, so repeated calls do not
            // stack listeners.
            eventListener?.let { old -> player.removeListener(old) }
            eventListener = it
            player.addListener(it)
        }
    }




    override fun pause() {
        val player = player ?: return
        runOnPlayerThread { player.pause() }
    }



    override fun getHeight(): Int {
        var result = 0
        if (!Thread.currentThread().isMain)
            Log.w(TAG, "onLooperAwait height(): Int")
        runOnLooperAndWait {
            // At 90 or 270 degrees the stored width and height are swapped. Example: a 1920×1080
            // frame at 90 reports height 1920 here and width 1080 in getWidth.
            val rotationDegrees = (player)?.videoFormat?.rotationDegrees ?: 0

            result = when (rotationDegrees) {
                0,180 -> (player)?.videoFormat?.height ?: 0
                else -> (player)?.videoFormat?.width ?: 0
            }

        }

        return result
    }



    override fun getWidth(): Int {
        var result = 0
        if (! Thread.currentThread().isMain)
            Log.w(TAG, "onLooperAwait width(): Int")
        runOnLooperAndWait {
            val rotationDegrees = (player)?.videoFormat?.rotationDegrees ?: 0

            result = when (rotationDegrees) {
                0,180 -> (player)?.videoFormat?.width ?: 0
                else -> (player)?.videoFormat?.height ?: 0
            }

        }

        return result
    }



    override fun withContext(context: Context): VideoPlayer {
        // Every player call is routed to the main looper, so getters that block wait on the main
        // thread.
        looper = Looper.getMainLooper()
            ?:
                throw Exception("The ExoPlayer build thread has no looper")


        // Builds a new player on every call; the fields are overwritten without releasing an
        // earlier player.
        player = ExoPlayer.Builder(context).build()

        return this
    }


    override fun release() {
        val player = this.player ?: return
        // The cleanup runs on the player thread, so commands posted earlier still run against the
        // live player before the fields are cleared.
        runOnPlayerThread {
            player.release()
            this.player = null
            errorListener = null
            ready = false
            looper = null

            playerState?.release()
            playerState = null
            pendingTexName = -1
        }
    }

    private fun runOnPlayerThread(action: () -> Unit) {
        val looper = looper ?: return
        // On the looper's own thread the action runs at once. From any other thread it is posted
        // and runs later, in posting order.
        if (looper != Looper.myLooper()) {
            Handler(looper).let {
                it.post { action.invoke() }
            }
        } else {
            action.invoke()
        }
    }


    private fun runOnLooperAndWait(action: () -> Unit) {
        val looper = looper ?: return
        /**
         * Перейти в поток, в котором была инициализация ExoPlayer
         * и обратиться к нему.
         * Если мы сейчас в нужном потоке, действуем без обёртки
         */
        if (looper != Looper.myLooper()) {
            // lock
            val lock = Object()
            // The done flag is handed to the posted task, and the wait below is skipped when the
            // flag is already set.
            val done = Ref.BooleanRef()

            // eval
            Handler(looper).let {
                Log.w(TAG, "onLooperAwait($lock) handler.post...")
                it.post(ViewHideAndPreviewTask(lock, action, done))
                Log.w(TAG, "onLooperAwait($lock) handler.post... OK")
            }
            // wait
            synchronized(lock) {
                // done is checked while holding the lock, so the thread waits only when it sees
                // the flag unset at that moment.
                if (!done.element) {
                    Log.w(TAG, "onLooperAwait($lock) lock.wait()... " )
                    (lock as java.lang.Object).wait()
                    Log.w(TAG, "onLooperAwait($lock) lock.wait()... OK\n------\n---")
                }
            }
        } // if

        else {
            action.invoke()
        }
    }

}
