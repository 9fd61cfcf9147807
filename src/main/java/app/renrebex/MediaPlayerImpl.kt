/*
 * Drives an Android MediaPlayer through a small integer state machine and routes its decoded video
 * into a GL external texture. The caller goes withContext, setUrl2, prepare2 and then start; each
 * step checks the state code left by the one before and only logs when it is called out of order.
 * Repeated calls to setTextureId on a thread with a current GL context may create an external OES
 * texture, hand holder creation and surface binding to the main thread, and then latch new frames
 * and report first and second frame readiness. Most playback calls hold the player's monitor while
 * they read or change the state. Event listeners receive maps tagged with this instance.
 */
package app.renrebex

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.gl.checkGlErrorWithPrefix
import java.lang.ref.WeakReference
import javax.microedition.khronos.opengles.GL10

/**
 * Turns the state codes kept in MediaPlayerImpl.state into labels for log messages; any code
 * outside 0 to 5 reads as undefined.
 */
internal object PlayerStateNames {
    fun describe(state: Int): String {
        return when (state) {
            0 -> "released (0)"
            1 -> "error (1)"
            2 -> "idle (2)"
            3 -> "initialized (3)"
            4 -> "prepared (4)"
            5 -> "started (5)"
            else -> "undefined (else)"
        }
    }
}

class MediaPlayerImpl : VideoPlayer {

     var player: MediaPlayer? = null
     /**
      * Held weakly so the player does not keep the Context alive; setUrl2 stops quietly once it
      * has been collected.
      */
     private var contextRef: WeakReference<Context>? = null
     var texture: GlTextureHolder? = null
     /**
      * State code: 0 released, 2 idle, 3 initialized, 4 prepared, 5 started. Methods compare with
      * >=, so the numeric order must match the lifecycle order; pause leaves it at 5.
      */
     internal var state = 0
     /**
      * When true and no texture id is supplied or held, setTextureId creates its own GL texture;
      * load turns it off.
      */
     var generateTexture = false
     private var listener: ((Map<String, Any?>) -> Unit)? = null
    /**
     * True from the moment a holder rebuild is posted to the main thread until that post has run,
     * so setTextureId does not post twice.
     */
    var texturePending = false
    /**
     * Set once a frame has been latched through the holder; secondFrameReady also needs a nonzero
     * timestamp from the holder. Both reset on a new source or on release.
     */
    private var frameReady = false
    private var secondFrameReady = false
    /**
     * Counts consecutive setTextureId calls without a new frame after the first one, driving the
     * stall check.
     */
    private var frameCounter = 0
    var url = ""
    private var looping = false

     override fun withContext(c: Context): VideoPlayer {
        this.player = MediaPlayer()
        this.state = 2
        this.contextRef = WeakReference(c)
        return this
    }

     override fun setUrl2(source: String) {
        val mp = this.player ?: return

        this.url = if (!source.contains("://")) "file://$source" else source

        synchronized(mp) {
            if (this.state == 0) {
                Log.w("CameraAR-mpil", "Call setUrl() when MediaPLayer is in released state (currentState: ${PlayerStateNames.describe(this.state)}) will throw an error. You should call build method first. this: $this, player: $mp")
            } else {
                // reset returns the player to idle whatever it was doing, so the state is 2 before
                // the source is tried; if the context is gone or setDataSource throws, it stays 2
                // and prepare2 refuses to run.
                mp.reset()
                this.state = 2
                try {

                    if (source.contains("://")) {

                        Log.w("CameraAR-mpil", "MediaPlayerImpl setUrl(\"$source\") unwrap context")
                        val servcontr = this.contextRef ?: return
                        val context = servcontr.get() ?: return

                        Log.w("CameraAR-mpil", "MediaPlayerImpl setUrl(\"$source\") Uri.parse")
                        val u = Uri.parse(this.url) ?: return

                        Log.w("CameraAR-mpil", "MediaPlayerImpl player.setDataSource(context, \"$source\") ")


                        mp.setDataSource(context, u)
                    } else {


                        Log.w("CameraAR-mpil", "MediaPlayerImpl player.setDataSource(\"$url\") ")
                        mp.setDataSource(this.url)
                    }

                    // Frame flags clear only once the new source has been accepted.
                    this.state = 3
                    this.frameReady = false
                    this.secondFrameReady = false
                } catch (ex: Exception) {
                    Log.w("CameraAR-mpil", "MediaPLayer setDataSource(\"$source\") fail with exception: " + ex + " this: " + this + ", player: " + mp)
                }
            }
        }
    }


     /**
      * Prepares synchronously, so the calling thread blocks until MediaPlayer.prepare returns;
      * only state 3 is accepted.
      */
     override fun prepare2() {
        val mp = this.player ?: return

        synchronized(mp) {
            if (this.state != 3) {
                Log.w("CameraAR-mpil", "Call prepare() when MediaPLayer is not in initialized state (currentState: ${PlayerStateNames.describe(this.state)}) will throw an error. You should call build then setDataSource methods first.")
                return
            } else {
                try {
                    Log.w("CameraAR-mpil", "MediaPlayerImpl player.prepare() ")
                    mp.prepare()
                    state = 4
                } catch (e: Exception) {
                    Log.e("CameraAR-mpil", "Call prepare() fail (currentState: ${PlayerStateNames.describe(this.state)}, url: \"$url\").\nError: $e")
                    return
                }
            }
        }

        // Runs outside the lock and only after a successful prepare, so listener code does not run
        // while this call holds the monitor.
        listener?.let {
                it(mapOf("isReady" to true, "player" to this, "internalPlayer" to mp))
        }
    }

     /**
      * Only disables texture generation; the player is not touched.
      */
     override fun load() {
        generateTexture = false
    }

     /**
      * Only stored and reported by isLooping; the MediaPlayer itself is not told here.
      */
     override fun setLoop(l: Boolean) {
        looping = l
    }

     override fun start() {
        val mp = this.player ?: return
        synchronized(mp) {
            // Accepts 4 or 5, so a paused player, still at 5, can be started again.
            if (this.state >= 4) {
                mp.start()
                this.state = 5
            } else {
                Log.w("CameraAR-mpil", "Call play() when MediaPLayer is in released state (currentState: ${PlayerStateNames.describe(this.state)}) will throw an error. You should call build then setDataSource then prepare methods first.")
            }
        }
    }

     override fun pause() {
        val mp = this.player ?: return
        synchronized(mp) {
            if (this.state >= 5) {
                mp.pause()
            } else {
                Log.w("CameraAR-mpil", "Call pause() when MediaPLayer is not in started state (currentState: ${PlayerStateNames.describe(this.state)}) will throw an error. You should call build then setDataSource then prepare and play methods first.")
            }
        }
    }

     /**
      * Releases the MediaPlayer and the texture holder and drops the listener; later calls see a
      * null player and return early.
      */
     override fun release() {
        val mp = this.player ?: return
        synchronized(mp) {
            mp.release()
            this.state = 0
            this.player = null
            this.contextRef = null

            this.texture?.release()
            this.texture = null
            this.texturePending = false
            this.listener = null
            this.frameReady = false
            this.secondFrameReady = false
        }

        Log.w("CameraAR-mpil", "released")
    }

     override fun setMute(b: Boolean) {
        // Mute sets both channels to 0, unmute back to full volume 1.
        val v = if (b) 0.0f else 1.0f
        this.player?.setVolume(v, v)
    }

     override fun hasSecondFrame(): Boolean {
        return this.secondFrameReady
    }

     override fun isFirstFrameReady(): Boolean {
        return this.frameReady
    }


     /**
      * The id in use is the caller's integer, else the holder's texName, with -1 meaning none.
      */
     override fun setTextureId(integer: Int?) {
        var glTexture = this.texture?.texName ?: -1

        var arTexture = integer ?: glTexture

        // Creates a texture only when generation is enabled, no holder rebuild is in flight and
        // neither id exists. The GLES calls need a current GL context on this thread.
        if (generateTexture && !texturePending && glTexture < 0 && arTexture < 0) {
            "CameraAR-mpil".checkGlErrorWithPrefix("befor generateTextureId")
            val gTex = IntArray(1)
            GLES20.glGenTextures(1, gTex, 0)
            "CameraAR-mpil".checkGlErrorWithPrefix("after generateTextureId glGenTextures")

            val tid = gTex[0]

            // The GL_TEXTURE_2D binding is read before the new texture is bound and rebound
            // afterwards, leaving that target as the caller had it.
            val currentBindTextureArray = IntArray(1)
            GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, currentBindTextureArray, 0)
            "CameraAR-mpil".checkGlErrorWithPrefix("after generateTextureId glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, $currentBindTextureArray, 0)")
            val currentBindedTexture = currentBindTextureArray[0]

            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tid)
            "CameraAR-mpil".checkGlErrorWithPrefix("after generateTextureId GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, $tid)")

            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST)
            "CameraAR-mpil".checkGlErrorWithPrefix("after generateTextureId GLES20.glTexParameteri 1")

            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST)
            "CameraAR-mpil".checkGlErrorWithPrefix("after generateTextureId GLES20.glTexParameteri 2")

            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE)
            "CameraAR-mpil".checkGlErrorWithPrefix("after generateTextureId GLES20.glTexParameteri 3")

            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE)
            "CameraAR-mpil".checkGlErrorWithPrefix("after generateTextureId GLES20.glTexParameteri 4")


            // Restore previous binding
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentBindedTexture)
            "CameraAR-mpil".checkGlErrorWithPrefix("after generateTextureId GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, $currentBindedTexture)")

            val mp = this.player

            Log.w("CameraAR-mpil","generateTextureId() -> " + tid + " oldBinding: " + currentBindedTexture + ", this: " + this + ", player: " + mp)
            arTexture = tid
        }

        // An id different from the holder's, e.g. a new 7 against -1 on the first call, posts one
        // holder rebuild; while it is pending, later calls skip this step.
        if (glTexture != arTexture && !texturePending) {
            texturePending = true

            val postedPlayer = this.player
            Handler(Looper.getMainLooper()).post {
                // Drops the post if the player was released or replaced after it was queued.
                if (postedPlayer != null && this.player !== postedPlayer) {
                    return@post
                }
                this.texture = GlTextureHolder(arTexture)
                // decoded frames go to the holder's surface, which feeds the texture
                this.player?.setSurface(this.texture?.surfaceRef?.get())
                this.texturePending = false
            }



        }


        val texHolder: GlTextureHolder? = this.texture

        // frameCount ahead of updatedCount means the holder has a frame that has not been latched
        // yet.
        if (texHolder != null && texHolder.frameCount > texHolder.updatedCount) {
            glTexture = texHolder.texName ?: -1

            this.frameReady = true
            if (texHolder?.timestamp != null && texHolder?.timestamp != 0L) {
                this.secondFrameReady = true
            }
            // Latches the pending frame; the counters and timestamp above are read before this
            // call.
            texHolder?.updateFrame()

            "CameraAR-mpil".checkGlErrorWithPrefix("after updateFrame updateTexImage (GlTexture: " + glTexture + ")")

            frameCounter = 0

        } else {
            glTexture = texHolder?.texName ?: -1
            // Without a holder the count defaults to 6, which is not below 5, so no restart can
            // follow.
            var frameCount = texHolder?.frameCount ?: 6
            if (glTexture >= 0 && this.frameReady) {
                frameCounter += 1;
                // On every sixth call in a row without a new frame (6, 12, 18 ...), and only while
                // fewer than five frames have arrived, the player is paused and started again. The
                // log names the missing frame as frameCount + 1, e.g. FRAME[4] when 3 have
                // arrived.
                if(frameCounter % 6 == 0 ) {
                    if(frameCount < 5) {
                        Log.w("CameraAR-glth", "MediaPlayerImpl.updateFrame (glTexName: $glTexture) isSecondFrameReady: $secondFrameReady,  FRAME[" + (frameCount + 1) + "] NOT AVAILABLE (attempt: $frameCounter)")

                        this.pause()
                        this.start()
                }


                }
            }
        }

    }

     /**
      * Stores the listener for prepare2 and wraps it for completion, error, size and info events
      * on the current player. Before withContext there is no player, so only prepare2 will use it,
      * and nothing reinstalls the wrappers later.
      */
     override fun setEventListener(l: ((Map<String, Any?>) -> Unit)?) {
        this.listener = l

        this.player?.setOnCompletionListener(CompletionListener(l, this))
        this.player?.setOnErrorListener(ErrorListener(l, this))
        this.player?.setOnVideoSizeChangedListener(VideoSizeListener(l, this))
        this.player?.setOnInfoListener(MediaPlayerInfoListener(l, this))
    }

     override fun seek(p1: Long) {
        val mp = this.player ?: return
        synchronized(mp) {
            if (this.state >= 4) {
                // From API 26 the seek goes to MediaPlayerSeek.seekToClosest; older devices use
                // seekTo(Int), where a Long beyond Int range keeps only its low 32 bits.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    cn.garretix.engine.MediaPlayerSeek.seekToClosest(mp, p1)
                } else {
                    mp.seekTo(p1.toInt())
                }
            } else {
                Log.w("CameraAR-mpil", "Call seekTo() when MediaPLayer is not in started state (currentState: ${PlayerStateNames.describe(this.state)}) will throw an error. You should call build then setDataSource then prepare methods first.")
            }
        }
    }

     override fun isLooping(): Boolean {
        return looping
    }

     override fun getTransformMatrix(): FloatArray {
        val texMatrix = this.texture?.texMatrix

        // Fallback when no holder exists: a column-major matrix that flips the vertical texture
        // coordinate, mapping t to 1 - t, e.g. 0.25 to 0.75.
        return texMatrix ?: floatArrayOf(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f)
    }

     /**
      * Returns the player's duration, not a buffered position; 0 without a player or below prepared.
      */
     override fun getBufferedPosition2(): Long {
        val mp = this.player ?: return 0

        var r = 0L
        synchronized(mp) {
            if (this.state >= 4) {
                r = mp.duration.toLong()
            } else {
                Log.w("CameraAR-mpil", "Call getCurrentPosition() when MediaPLayer is not in idle state (and above) (currentState: ${PlayerStateNames.describe(this.state)}) will throw an error.")
            }
        }

        return r
    }


     override fun getCurrentPosition(): Long {
        val mp = this.player ?: return 0

        var r = 0L
        synchronized(mp) {
            // Any state from idle up is accepted; otherwise 0 is returned.
            if (this.state >= 2) {
                r = mp.currentPosition.toLong()
            } else {
                Log.w("CameraAR-mpil", "Call getCurrentPosition() when MediaPLayer is not in idle state (and above) (currentState: ${PlayerStateNames.describe(this.state)}) will throw an error.")
            }
        }

        return r
    }

     override fun getDuration(): Long? {
        // null stands both for a missing player and for a state below prepared.
        val mp = this.player ?: return null

        synchronized(mp) {
            if (this.state >= 4) {
                return mp.duration.toLong()
            } else {
                Log.w("CameraAR-mpil", "Call getDuration() when MediaPLayer is not in prepared state (and above) (currentState: ${PlayerStateNames.describe(this.state)}) will throw an error.")
            }
        }

        return null
    }

     override fun getTextureId(): Int? {
        return this.texture?.texName
    }

     override fun getHeight(): Int {
        // 0 without a player; MediaPlayer itself also reports 0 while the video size is unknown.
        return this.player?.videoHeight ?: 0
    }

     override fun getWidth(): Int {
        return this.player?.videoWidth ?: 0
    }
}
