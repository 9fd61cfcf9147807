/*
 * Draws the camera frame behind the scene. upload puts the luma plane into one texture and, for
 * NV21 frames, the chroma pairs into a second; render draws a four-vertex strip through the given
 * projection and converts YUV to RGB per pixel. Both build GL objects lazily and need the GL
 * context current; after dispose, render draws nothing until the next upload.
 */
package cn.garretix.sdk44

import android.opengl.GLES20
import cn.garretix.Matrix44F
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Draws the camera frame as the background: a full-screen quad placed by the image projection.
 * Frames come as Gray (format 1, Y plane only) or YUV_NV21 (format 2, Y plane then interleaved
 * V/U at half size) and are turned into RGB in the fragment shader. Runs on the GL thread.
 */
class BGRenderer {
    private var program = 0
    private var posAttrib = -1
    private var texAttrib = -1
    private var projUniform = -1
    private var hasUVUniform = -1
    private val textures = IntArray(2)
    private var hasUV = false
    /**
     * render returns early until a frame has been uploaded since creation or since the last
     * dispose.
     */
    private var uploaded = false
    /**
     * Sixteen floats make four vertices of x, y, u, v, hence the 16-byte stride used in render.
     */
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        // x, y, u, v: the image's first row is at the top of the screen
        put(floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f))
        position(0)
    }

    private fun prepare() {
        if (program != 0) return
        val vs = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
        val fs = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vs)
        GLES20.glAttachShader(program, fs)
        GLES20.glLinkProgram(program)
        posAttrib = GLES20.glGetAttribLocation(program, "coord")
        texAttrib = GLES20.glGetAttribLocation(program, "texcoord")
        projUniform = GLES20.glGetUniformLocation(program, "proj")
        hasUVUniform = GLES20.glGetUniformLocation(program, "hasUV")
        GLES20.glGenTextures(2, textures, 0)
        for (t in textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * A zero or negative size leaves the previous frame and uploaded unchanged.
     */
    fun upload(format: Int, width: Int, height: Int, buffer: ByteBuffer) {
        if (width <= 0 || height <= 0) return
        prepare()
        // Luma rows, and chroma rows of width/2 byte pairs, need not be 4-byte aligned (a width of
        // 270 gives 270-byte rows), so unpacking uses 1-byte alignment.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        buffer.position(0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, buffer)
        // For a 640x480 NV21 frame the buffer needs 640*480*3/2 = 460800 bytes: 307200 of luma,
        // then 153600 of chroma; a shorter buffer falls back to greyscale.
        hasUV = format == 2 && buffer.capacity() >= width * height * 3 / 2
        if (hasUV) {
            buffer.position(width * height)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
            // For 640x480 the chroma plane is 320x240 pairs; LUMINANCE_ALPHA puts the first byte
            // of each pair (V) in r and the second (U) in a, which is how the shader reads them.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, width / 2, height / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, buffer)
            buffer.position(0)
        }
        uploaded = true
    }

    fun render(imageProjection: Matrix44F) {
        if (!uploaded) return
        prepare()
        // Depth testing is off while the background draws and is turned back on at the end, so the
        // draws that follow still use it.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glUseProgram(program)
        // the SDK's matrices are row-major, GL reads column-major
        GLES20.glUniformMatrix4fv(projUniform, 1, false, imageProjection.transposeCopy().data, 0)
        GLES20.glUniform1i(hasUVUniform, if (hasUV) 1 else 0)
        // Sampler texY reads unit 0 and texUV reads unit 1, matching the binds below; when hasUV
        // is 0 the shader never samples unit 1.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texY"), 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texUV"), 1)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1])
        quad.position(0)
        GLES20.glVertexAttribPointer(posAttrib, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(posAttrib)
        quad.position(2)
        GLES20.glVertexAttribPointer(texAttrib, 2, GLES20.GL_FLOAT, false, 16, quad)
        GLES20.glEnableVertexAttribArray(texAttrib)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(posAttrib)
        GLES20.glDisableVertexAttribArray(texAttrib)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    /**
     * Needs the GL context the objects were made in; resetting program to 0 lets the next upload
     * or render rebuild everything.
     */
    fun dispose() {
        if (program != 0) {
            GLES20.glDeleteTextures(2, textures, 0)
            GLES20.glDeleteProgram(program)
            program = 0
        }
        uploaded = false
    }

    companion object {
        private const val VERTEX_SHADER = """
            attribute vec2 coord;
            attribute vec2 texcoord;
            uniform mat4 proj;
            varying vec2 uv;
            void main() {
                gl_Position = proj * vec4(coord, 0.0, 1.0);
                uv = texcoord;
            }
        """
        /**
         * Limited-range YUV conversion: luma is scaled by 1.164 after removing the 16/256 offset,
         * so a byte of 16 gives black and a byte of 235 gives about 1.0.
         */
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D texY;
            uniform sampler2D texUV;
            uniform int hasUV;
            varying vec2 uv;
            void main() {
                float y = 1.164 * (texture2D(texY, uv).r - 0.0625);
                if (hasUV == 0) {
                    gl_FragColor = vec4(y, y, y, 1.0);
                } else {
                    vec4 c = texture2D(texUV, uv);
                    float v = c.r - 0.5;
                    float u = c.a - 0.5;
                    gl_FragColor = vec4(y + 1.596 * v, y - 0.813 * v - 0.391 * u, y + 2.018 * u, 1.0);
                }
            }
        """
    }
}
