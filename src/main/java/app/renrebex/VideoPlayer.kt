/*
 * Lists the player operations that GarreTixVideo drives through VideoPlayerHolder.
 */
package app.renrebex

import android.content.Context

interface VideoPlayer {
    fun getBufferedPosition2(): Long
    fun getCurrentPosition(): Long
    /**
     * The duration is nullable, and GarreTixVideo reports null as 0.
     */
    fun getDuration(): Long?
    fun getHeight(): Int
    /**
     * GarreTixVideo treats a null or negative id as no render texture.
     */
    fun getTextureId(): Int?
    fun getTransformMatrix(): FloatArray
    fun getWidth(): Int
    fun hasSecondFrame(): Boolean
    fun isFirstFrameReady(): Boolean
    fun isLooping(): Boolean
    fun load()
    fun pause()
    fun prepare2()
    fun release()
    fun seek(position: Long)
    fun setEventListener(callback: ((Map<String, Any?>) -> Unit)?)
    fun setLoop(value: Boolean)
    fun setMute(value: Boolean)
    /**
     * GarreTixVideo passes null here on every update().
     */
    fun setTextureId(textureId: Int?)
    fun setUrl2(value: String)
    fun start()
    fun withContext(context: Context): VideoPlayer
}
