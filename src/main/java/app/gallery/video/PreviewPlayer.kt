/*
 * Shows a video preview on a TextureView by tying a MediaPlayer's output to the view's surface
 * callbacks. When the texture appears, it is wrapped in a Surface and handed to any existing
 * player, surfaceReady is set, and the one action queued in pendingAction runs. When the texture
 * goes away, the player is released and dropped, the position is reset to 0 and the Surface is
 * released. A player must therefore be created again for the next texture.
 */
package app.gallery.video

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.ImageView
import java.io.IOException

class PreviewPlayer(
    val thumbnail: ImageView,
    val textureView: TextureView,
    val container: ViewGroup,
    imageVideoData: ImageVideoData,
) : TextureView.SurfaceTextureListener {
    var mediaPlayer: MediaPlayer? = null
    var surface: Surface? = null
    var surfaceReady = false
    /**
     * Holds at most one deferred action; it runs on the next onSurfaceTextureAvailable and is then
     * cleared.
     */
    var pendingAction: Function0<*>? = null
    var playbackPosition: Int = 0
    var videoHeight = 0

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(surfaceTexture)
        val currentPlayer = mediaPlayer
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()
        Log.w(
            "CameraAR-grpir",
            "onSurfaceTextureAvailable($surfaceTexture) mediaPLayer: $currentPlayer isMainThread: $isMainThread width: $width, height: $height"
        )
        try {
            // With no player yet, the Surface is only kept in surface.
            mediaPlayer?.setSurface(surface)
            // surfaceReady is set before the pending action runs, so the action already sees the
            // surface as ready.
            surfaceReady = true
            pendingAction?.invoke()
            // If setSurface or the action throws, this line is skipped and pendingAction stays
            // set; the catch blocks below only log.
            pendingAction = null
            val updatedPlayer = mediaPlayer
            val isMainThread2 = Looper.myLooper() == Looper.getMainLooper()
            Log.w(
                "CameraAR-grpir",
                "onSurfaceTextureAvailable($surfaceTexture) mediaPLayer: $updatedPlayer isMainThread: $isMainThread2"
            )
        } catch (e: IllegalArgumentException) {
            Log.e("CameraAR-grpir", "$e")
        } catch (e: SecurityException) {
            Log.e("CameraAR-grpir", "$e")
        } catch (e: IllegalStateException) {
            Log.e("CameraAR-grpir", "$e")
        } catch (e: IOException) {
            Log.e("CameraAR-grpir", "$e")
        } catch (ex: Exception) {
            Log.e("CameraAR-grpir", "$ex")
        }
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        Log.w("CameraAR-grpir", "onSurfaceTextureSizeChanged " + width + "x" + height + " surface: " + surfaceTexture)
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        surfaceReady = false
        // The player is detached and released first; only then is the Surface released.
        mediaPlayer?.setSurface(null as Surface?)
        mediaPlayer?.release()
        val clearedPlayer: MediaPlayer? = null
        mediaPlayer = clearedPlayer
        playbackPosition = 0
        surface?.release()
        surface = null
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()
        Log.w(
            "CameraAR-grpir",
            "onSurfaceTextureDestroyed($surfaceTexture) mediaPLayer: ${clearedPlayer}  isMainThread: $isMainThread"
        )
        // Returning true lets TextureView release the SurfaceTexture itself, so nothing renders
        // into it after this call.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {}
}
