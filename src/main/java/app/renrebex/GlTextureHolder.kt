/*
 * Wraps a SurfaceTexture bound to one GL texture name, together with a Surface a decoder can
 * render into. FrameAvailableListener raises frameCount as frames arrive. updateFrame, run where
 * the texture's GL context is current, calls updateTexImage until updatedCount catches up. release
 * frees both objects and zeroes the counters.
 */
package app.renrebex

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import ru.talvomex.mmrs.isMain
import java.lang.ref.WeakReference

class GlTextureHolder(texName: Int) {
    /**
     * Starts as a vertical flip in which t becomes 1 - t, and is overwritten by getTransformMatrix
     * on every frame.
     */
    val texMatrix: FloatArray
    var texName: Int? = null
    /**
     * The public references to the Surface and the texture are weak. The strong surface and
     * surfaceTexture fields keep both alive.
     */
    var surfaceRef: WeakReference<Surface?>? = null
    var textureRef: WeakReference<SurfaceTexture?>? = null
    var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    var frameCount: Int = 0
    var updatedCount: Int = 0
    var timestamp: Long = 0

    init {
        texMatrix = floatArrayOf(
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, -1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 1.0f
        )
        val surfaceTexture = SurfaceTexture(texName)
        surfaceTexture.setOnFrameAvailableListener(FrameAvailableListener(this, texName))
        val surface = Surface(surfaceTexture)
        this.texName = texName
        this.surfaceRef = WeakReference(surface)
        this.surface = surface
        this.textureRef = WeakReference(surfaceTexture)
        this.surfaceTexture = surfaceTexture
        val thread = Thread.currentThread()
        Log.w(
            "CameraAR-glth",
            "GLTextureHoldergl.create() thread: ${thread.id} (isMain: ${thread.isMain})"
        )
    }

    fun release() {
        // The release calls go through the weak references; the strong fields are cleared
        // afterwards so both objects can be collected.
        surfaceRef?.get()?.release()
        surfaceRef = null
        textureRef?.get()?.release()
        textureRef = null
        texName = null
        updatedCount = 0
        frameCount = 0
        surfaceTexture = null
        surface = null
    }

    fun updateFrame() {
        // Example: frameCount 3 and updatedCount 1 give two updateTexImage calls, and delta 2 is
        // logged before the first call.
        while (updatedCount < frameCount) {
            val delta = frameCount - updatedCount
            if (delta > 1) {
                Log.w(
                    "CameraAR-glth",
                    "GLTextureHolder(texName: $texName).updateFrame multiple(${delta}) updateTexImage in one updateFrame"
                )
            }
            try {
                surfaceTexture?.updateTexImage()
                updatedCount++
            } catch (e: Exception) {
                Log.w(
                    "CameraAR-glth",
                    "GLTextureHolder.updateFrame error: $e"
                )
                // release zeroes both counters and drops the texture, so a failed update ends the
                // loop and the holder stops latching frames.
                release()
                return
            }
        }
    }
}
