package render

import android.opengl.GLES20

/**
 * Shared GL state for the flat marker quads: they are drawn from both sides, since a mirrored
 * (selfie) pose flips their winding.
 */
object GlGeometry {
    fun prepare() {
        GLES20.glDisable(GLES20.GL_CULL_FACE)
    }
}
