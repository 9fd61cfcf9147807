package ar.mivedex

import android.graphics.RectF
import app.gl.GlHelper
import cn.garretix.Matrix44F

/**
 * One textured sprite of a marker button, drawn through GlHelper under materialName. The sprite
 * is a nine-slice: rect is its outline on the marker, labelRect insets its border (zero insets
 * give a plain quad), uvs is the part of the texture used and buttonRect splits it (fractions of
 * uvs) into corners, edges and centre. opacity is the sprite's own alpha; the renderer adds
 * "opacity" (fade) and "dim" each frame.
 */
class SpriteMaterial {
    var materialName = ""
    /** Scratch for the renderer: result, P, V and M, 16 floats each. */
    val vertexData = FloatArray(64)
    val layoutM44f = Matrix44F(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    val PTL = Matrix44F(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)

    fun applyMaterial(
        materialName: String,
        rect: RectF,
        labelRect: RectF,
        texId: Int,
        uvs: RectF,
        buttonRect: RectF,
        opacity: Float
    ) {
        this.materialName = materialName
        val xs = floatArrayOf(rect.left, rect.left + labelRect.left, rect.right + labelRect.right, rect.right)
        val ys = floatArrayOf(rect.top, rect.top + labelRect.top, rect.bottom + labelRect.bottom, rect.bottom)
        val us = floatArrayOf(uvs.left, uvs.left + uvs.width() * buttonRect.left, uvs.left + uvs.width() * buttonRect.right, uvs.right)
        val vs = floatArrayOf(uvs.top, uvs.top + uvs.height() * buttonRect.top, uvs.top + uvs.height() * buttonRect.bottom, uvs.bottom)

        // 9 cells of two triangles, x y z u v per vertex
        val vertices = FloatArray(9 * 6 * 5)
        var n = 0
        fun vertex(i: Int, j: Int) {
            vertices[n++] = xs[i]; vertices[n++] = ys[j]; vertices[n++] = 0f
            vertices[n++] = us[i]; vertices[n++] = vs[j]
        }
        for (j in 0 until 3) for (i in 0 until 3) {
            vertex(i, j); vertex(i + 1, j); vertex(i + 1, j + 1)
            vertex(i, j); vertex(i + 1, j + 1); vertex(i, j + 1)
        }

        GlHelper[materialName].let { gl ->
            gl.params["SOURCE_SHADER_VERTEX"] = VERTEX_SHADER
            gl.params["SOURCE_SHADER_FRAGMENT"] = FRAGMENT_SHADER
            gl.params["SOURCE_BUFFER"] = vertices
            gl.params["BLENDING_ENABLED"] = true
            // buttons are drawn over the camera image and the video, which must stay
            gl.params["CLEAR_ENABLED"] = false
            gl.setTextureId(texId)
            gl.setUniformFloatArr("PTL", PTL.data)
            gl.setUniformFloat("opacity", 1f)
            gl.setUniformFloat("dim", 1f)
            gl.setUniformFloat("alpha", opacity)
            gl.needsReload = true
        }
    }

    companion object {
        private const val VERTEX_SHADER = "attribute vec3 coord;\n" +
                "attribute vec2 texcoord;\n" +
                "uniform mat4 PTL;\n" +
                "varying vec2 vtexcoord;\n" +
                "void main(void){\n" +
                "    vtexcoord = texcoord;\n" +
                "    gl_Position = PTL * vec4(coord, 1.0);\n" +
                "}\n"
        private const val FRAGMENT_SHADER = "#ifdef GL_ES\n" +
                "precision highp float;\n" +
                "#endif\n" +
                "varying vec2 vtexcoord;\n" +
                "uniform sampler2D texture;\n" +
                "uniform float opacity;\n" +
                "uniform float dim;\n" +
                "uniform float alpha;\n" +
                "void main(void){\n" +
                "    vec4 c = texture2D(texture, vtexcoord);\n" +
                "    gl_FragColor = vec4(c.rgb * dim, c.a * opacity * alpha);\n" +
                "}\n"
    }
}
