package scene

import android.opengl.GLES20

/**
 * GL state for drawing a textured 3D model over the camera image: depth-tested, alpha-blended,
 * with the depth buffer cleared so the model is not hidden by the background quad.
 */
object GLMeshTransform {
    @JvmStatic
    fun prepare() {
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    }
}
