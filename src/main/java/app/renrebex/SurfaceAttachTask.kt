package app.renrebex

import android.view.Surface
import k0.F_2
import k0.m_2

/**
 * Runs under the host lock. It always releases the previous texture holder first, then attaches a
 * surface for a non-negative textureId or detaches for a negative one.
 */
class SurfaceAttachTask(
    private val host: m_2,
    private val player: ArviExoPlayer,
    private val textureId: Int
) :
    () -> Unit {
    override fun invoke() {
        synchronized(host) {
            player.playerState?.release()
            if (textureId >= 0) {
                GlTextureHolder(textureId).also { holder ->
                    val surface = holder.surfaceRef?.get() ?: return@synchronized
                    player.playerState = holder
                    // the surface setters live on the implementation class
                    host as F_2
                    host.z0()
                    host.o0()
                    host.s0(surface)
                    host.m0(-1, -1)
                }
            } else {
                // Negative id: clears the surface and passes 0,0 instead of -1,-1.
                host as F_2
                host.z0()
                host.o0()
                host.s0(null)
                host.m0(0, 0)
            }
        }
    }
}
