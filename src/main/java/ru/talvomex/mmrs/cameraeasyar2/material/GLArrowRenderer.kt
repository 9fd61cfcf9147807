/*
 * Draws a coordinate-axis gizmo as three colored line segments with OpenGL ES 2.0. Renderers are
 * shared by name through the companion cache. The first draw() calls init(), which compiles and
 * links a small color-passing shader, uploads one static interleaved vertex buffer and stores the
 * attribute and uniform locations. The fields written by init() are read by draw() and cleared by
 * destroy(), so all three must run on a thread with a current GL context. A GL error in init()
 * returns early with initialized still false, so the next draw() starts over.
 */
package ru.talvomex.mmrs.cameraeasyar2.material

import android.opengl.GLES20.*
import android.util.Log
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.util.LinkedHashMap
import app.gl.logGlErrors

class GLArrowRenderer(
    val name: String
) {
    /**
     * Becomes true only at the very end of init(), after every GL step has passed its error check;
     * draw() reads it to decide whether to run init() again.
     */
    var initialized: Boolean = false
    /**
     * GL object names, where zero means none exists; init() treats a nonzero program as leftover
     * state that must be destroyed first.
     */
    var program: Int = 0
    var vertexBuffer: Int = 0
    /**
     * Locations read from the linked program in init(); draw() uses them for the attribute
     * pointers and the matrix uploads.
     */
    var positionAttrib: Int = 0
    var colorAttrib: Int = 0
    var transUniform: Int = 0
    var projUniform: Int = 0

    companion object GLArrowRendererCache {
        val renderers = LinkedHashMap<String, GLArrowRenderer>()
        /**
         * The first lookup of a name creates the renderer and later lookups return the same
         * instance, so every caller using that name shares its GL state.
         */
        operator fun get(name: String): GLArrowRenderer = renderers.getOrPut(name) {
            GLArrowRenderer(name)
        }
    }

    fun init() {
        // Releases any earlier program and buffer, including partial state left by a failed
        // attempt, before building new ones.
        if(initialized || program != 0) destroy()

        val program = glCreateProgram()
        val vertexShader = glCreateShader(GL_VERTEX_SHADER)
        val fragmentShader = glCreateShader(GL_FRAGMENT_SHADER)

        this.program = program

        // The vertex stage applies trans first and proj second to each point, and passes the
        // per-vertex color to the fragment stage unchanged.
        val VertexShader = """
            uniform mat4 trans;
            uniform mat4 proj;
            attribute vec3 coord;
            attribute vec3 color;
            varying vec3 vcolor;
            void main(void)
            {
                vcolor = color;
                gl_Position = proj*trans*vec4(coord, 1.0);
            }
            """
        val FragmentShader = """
            #ifdef GL_ES
            precision highp float;
            #endif
            varying vec3 vcolor;
            void main(void)
            {
                gl_FragColor = vec4(vcolor, 1.);
            }
            """

        Log.w("CameraAR-gar", "GLArrowsRenderer[\"$name\"] init() vertex shader source:\n\n" + VertexShader + "\nfragment shader source: \n\n" + FragmentShader)

        glShaderSource(vertexShader, VertexShader)
        glCompileShader(vertexShader)

        // When logGlErrors returns nonzero, both shaders are deleted and init() stops, with
        // initialized still false while this.program keeps the created program name.
        if (("GLArrowsRenderer[\"$name\"] init()  compile vertex shader:\n\n" + VertexShader + "\n").logGlErrors("CameraAR-gar", "") != 0) {
            glDeleteShader(vertexShader)
            glDeleteShader(fragmentShader)
            return
        }

        glShaderSource(fragmentShader, FragmentShader)
        glCompileShader(fragmentShader)

        if (("GLArrowsRenderer[\"$name\"] init() compile fragment shader\n\n" + FragmentShader + "\n").logGlErrors("CameraAR-gar", "") != 0) {
            glDeleteShader(vertexShader)
            glDeleteShader(fragmentShader)
            return
        }

        glAttachShader(program, vertexShader)
        glAttachShader(program, fragmentShader)
        glLinkProgram(program)

        if (("GLArrowsRenderer[\"$name\"] init() link programm ").logGlErrors("CameraAR-gar", "") != 0) {
            glDeleteShader(vertexShader)
            glDeleteShader(fragmentShader)
            return
        }

        // Once the program is linked it holds the compiled code, so the shader objects can be
        // flagged for deletion now.
        glDeleteShader(vertexShader)
        glDeleteShader(fragmentShader)

        glUseProgram(program)
        Log.w("CameraAR-gar", "GLArrowsRenderer[\"$name\"] init() programm info: ${glGetProgramInfoLog(program)}")

        val buffers = intArrayOf(0)
        val buffersBuf = IntBuffer.wrap(buffers)
        glGenBuffers(1, buffersBuf)
        if (("GLArrowsRenderer[\"$name\"] init() GLES20.glGenBuffers ").logGlErrors("CameraAR-gar", "") != 0) {
            return
        }
        vertexBuffer = buffers[0]
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer)

        // Six interleaved vertices, each a position followed by an RGB color: the origin and
        // (1,0,0) in red, the origin and (0,1,0) in green, and the origin and (0,0,1) in blue.
        val axisStrips = floatArrayOf(
            0f, 0f, 0f,
            1f, 0f, 0f,
            1f, 0f, 0f,
            1f, 0f, 0f,
            0f, 0f, 0f,
            0f, 1f, 0f,
            0f, 1f, 0f,
            0f, 1f, 0f,
            0f, 0f, 0f,
            0f, 0f, 1f,
            0f, 0f, 1f,
            0f, 0f, 1f
        )
        val vertexBufferData = FloatBuffer.wrap(axisStrips)

        // The size is in bytes: 36 floats at 4 bytes each gives 144.
        glBufferData(GL_ARRAY_BUFFER, axisStrips.size * 4, vertexBufferData, GL_STATIC_DRAW)
        if (("GLArrowsRenderer[\"$name\"] init() GLES20.glBufferData ").logGlErrors("CameraAR-gar", "") != 0) {
            return
        }

        val acoord = glGetAttribLocation(program, "coord")
        if (("GLArrowsRenderer[\"$name\"] init() GLES20.glGetAttribLocation($program, \"coord\") ").logGlErrors("CameraAR-gar", "") != 0) {
            return
        }
        val acolor = glGetAttribLocation(program, "color")
        if (("GLArrowsRenderer[\"$name\"] init() GLES20.glGetAttribLocation($program, \"color\") ").logGlErrors("CameraAR-gar", "") != 0) {
            return
        }

        positionAttrib = acoord
        colorAttrib = acolor

        val transUniform = glGetUniformLocation(program, "trans")
        if (("GLArrowsRenderer[\"$name\"] init() GLES20.glGetUniformLocation($program, \"trans\") ").logGlErrors("CameraAR-gar", "") != 0) {
            return
        }
        val projUniform = glGetUniformLocation(program, "proj")
        if (("GLArrowsRenderer[\"$name\"] init() GLES20.glGetUniformLocation($program, \"proj\") ").logGlErrors("CameraAR-gar", "") != 0) {
            return
        }

        this.transUniform = transUniform
        this.projUniform = projUniform

        initialized = true
        Log.w("CameraAR-gar","GLArrowRenderer[$name] inited")
    }

    fun destroy() {
        val buffers = intArrayOf(vertexBuffer)
        val buffer = IntBuffer.wrap(buffers)
        buffer?.let { glDeleteBuffers(buffers.size,it) } ?: return
        glDeleteProgram(program)

        program = 0
        vertexBuffer = 0
        positionAttrib = 0
        colorAttrib = 0
        transUniform = 0
        projUniform = 0
        initialized = false
        Log.w("CameraAR-gar", "GLArrowRenderer[$name] destroyed")
    }

    fun draw(transform: FloatArray, projection: FloatArray, depthTest: Boolean?) {
        if(!initialized) init()
        if(!initialized) return

        glUseProgram(program)

        // Saves whether depth testing was on so it can be put back after drawing; a null depthTest
        // leaves the state untouched throughout.
        val depthStateBuffer = IntBuffer.wrap(intArrayOf(0))
        depthStateBuffer?.let { glGetBooleanv(GL_DEPTH_TEST, it) } ?: return
        depthTest?.also { if(it) glEnable(GL_DEPTH_TEST) else glDisable(GL_DEPTH_TEST) }

        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0)
        glBindBuffer(GL_ARRAY_BUFFER, vertexBuffer)

        glEnableVertexAttribArray(positionAttrib)
        // The stride is 24 bytes, six floats per vertex; position starts at byte 0 and color at
        // byte 12, right after it.
        glVertexAttribPointer(positionAttrib, 3, GL_FLOAT, false, 3*2*4, 0)

        glEnableVertexAttribArray(colorAttrib)
        glVertexAttribPointer(colorAttrib, 3, GL_FLOAT, false, 3*2*4, 3*1*4)

        // Each array is read as a column-major 4x4 matrix of 16 floats, because transpose is
        // false.
        glUniformMatrix4fv(transUniform, 1, false, FloatBuffer.wrap(transform))
        glUniformMatrix4fv(projUniform, 1, false, FloatBuffer.wrap(projection))

        glLineWidth(3f)
        // Each call draws one axis from two consecutive vertices: 0-1 is X, 2-3 is Y and 4-5 is Z.
        glDrawArrays(GL_LINES, 0, 2)
        glDrawArrays(GL_LINES, 2, 2)
        glDrawArrays(GL_LINES, 4, 2)

        glBindBuffer(GL_ARRAY_BUFFER, 0)
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0)
        // restore the depth test state saved before drawing
        depthTest?.also { if(depthStateBuffer[0] > 0 && !it) glEnable(GL_DEPTH_TEST) else if(depthStateBuffer[0] == 0 && it) glDisable(GL_DEPTH_TEST)}
    }
}
