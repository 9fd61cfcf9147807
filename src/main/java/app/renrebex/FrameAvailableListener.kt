/*
 * Counts each frame a SurfaceTexture produces into its GlTextureHolder and copies the latest
 * transform matrix and timestamp there. GlTextureHolder.updateFrame later catches up to that
 * count.
 */
package app.renrebex

import android.graphics.SurfaceTexture
import android.util.Log
import ru.talvomex.mmrs.isMain

class FrameAvailableListener(private val holder: GlTextureHolder, private val texName: Int) :
    SurfaceTexture.OnFrameAvailableListener {
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        holder.frameCount++
        surfaceTexture.getTransformMatrix(holder.texMatrix)
        holder.timestamp = surfaceTexture.timestamp
        holder.frameCount.let { count ->
            if (count < 6 || count % 60 == 1) {
                val thread = Thread.currentThread()
                Log.w(
                    "CameraAR-glth",
                    "GLTextureHoldergl.OnFrameAvailableListener, thread: ${thread.id} (isMain: ${thread.isMain})" +
                            ", TexName: $texName" +
                            ", frameAvailable ${holder.frameCount}" +
                            ", timestamp: ${surfaceTexture.timestamp}"
                )
            }
        }
    }
}
