/*
 * Runs, while holding the ExoPlayer's monitor, a swap of the player's GlTextureHolder for a fresh
 * one on textureId, and points video output at the new Surface.
 */
package app.renrebex

import android.view.Surface
import androidx.media3.exoplayer.ExoPlayer

class SurfaceAttachTask(
    private val host: ExoPlayer,
    private val player: ArviExoPlayer,
    private val textureId: Int
) :
    () -> Unit {
    override fun invoke() {
        synchronized(host) {
            player.playerState?.release()
            player.playerState = null
            if (textureId >= 0) {
                GlTextureHolder(textureId).also { holder ->
                    val surface = holder.surfaceRef?.get() ?: return@synchronized
                    player.playerState = holder
                    host.setVideoSurface(surface)
                }
            } else {
                // Negative id: clears the surface.
                host.clearVideoSurface()
            }
        }
    }
}
