package app.marker

import android.opengl.GLES20
import api.model.IndexModel
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.VideoRenderer
import kotlin.math.roundToInt
import ru.talvomex.mmrs.cameraeasyar2.material.rotate
import ru.talvomex.mmrs.cameraeasyar2.material.scale
import ru.talvomex.mmrs.cameraeasyar2.material.translate

/**
 * An effect video drawn over a marker's main content: lifted by z above the marker plane, turned
 * by rotateAngle (degrees) and scaled by scaleFactor around the marker centre. squareAlpha 1 keeps
 * only the centred square of the frame; bg keys out the frame's background (1 white, 0 black,
 * -1 none). The user can move it with touches (trackingId set), and refresh applies the change.
 */
open class ContentRenderer(model: IndexModel, index: Int) : VideoRenderer(model, index, false) {

    var horizontalLayout = false
    var z = 0f
    /** Whether z is applied. */
    var updateZ = false
    /** 1 tests depth against the main content (3D), -1 draws over it. */
    var zTest = -1
    var rotateAngle = 0
    /** Unsnapped angle while the user is turning the effect; null when not turning. */
    var rotationAccum: Float? = null
    var scaleFactor = 1f
    var squareAlpha = 0f
    var isEffect = false
    var bg = 0
    var trackingId: String? = null
    var currentTarget: Any? = null
    var currentData: Any? = null
    private var cropEnabled = true

    fun setRotateAngle(angle: Float) {
        rotateAngle = angle.roundToInt()
    }

    fun setCrop(crop: Boolean) {
        cropEnabled = crop
    }

    /** Lays the video out again on the marker after a change of its transform. */
    fun refresh(renderer: ContentRenderer) {
        renderer.updateLayoutByFitLerp()
    }

    override fun init() {
        // Square cut-out and background key are fixed per effect, so they are built into the shader.
        val square = if (squareAlpha > 0f && cropEnabled)
            "     if (abs(vtexcoord.x - 0.5) > 0.5 * $ASPECT_UNIFORM || abs(vtexcoord.y - 0.5) > 0.5) c.a = 0.0;\n"
        else ""
        val key = when (bg) {
            1 -> "     c.a = c.a * (1.0 - min(c.r, min(c.g, c.b)));\n"
            0 -> "     c.a = c.a * max(c.r, max(c.g, c.b));\n"
            else -> ""
        }
        frag_code = "#extension GL_OES_EGL_image_external : require\n" +
                "#ifdef GL_ES\n" +
                "precision highp float;\n" +
                "#endif\n" +
                "varying vec2 vtexcoord;\n" +
                "uniform samplerExternalOES texture;\n" +
                "uniform float fade;\n" +
                "void main(void){\n" +
                "     vec4 c = texture2D(texture, vtexcoord);\n" +
                key +
                square +
                "     c.a = c.a * fade;\n" +
                "     gl_FragColor = c;\n" +
                "}\n"
        super.init()
    }

    override fun updateLayout(maskSize: Vec2F) {
        super.updateLayout(maskSize)
        val m = layoutM44f.data
        scale(m, scaleFactor, scaleFactor, 1f)
        rotate(m, 0f, 0f, 1f, Math.toRadians(rotateAngle.toDouble()).toFloat())
        if (updateZ) translate(m, 0f, 0f, z)
    }

    override fun render(P: Matrix44F, S: Matrix44F, V: Vec2F, controllerFrame: Int) {
        if (zTest < 0) {
            // drawn over the main content: what was drawn before does not hide it
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT)
        }
        super.render(P, S, V, controllerFrame)
    }

    companion object {
        /** The square is as wide as the frame is high; the frame is taken as 16:9. */
        private const val ASPECT_UNIFORM = "0.5625"
    }
}
