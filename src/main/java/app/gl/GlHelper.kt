/*
 * Wraps one OpenGL ES 2.0 shader program, its vertex buffer and an optional texture, with every
 * setting read from the string-keyed params map through safe casts that fall back to companion
 * defaults. Helpers are shared by id through the companion registry: get creates and registers
 * one, and destroy removes it and frees its GL objects. The companion draw runs the steps in
 * order: createProgram once (guarded by initialized), then reloadBuffer while needsReload is set,
 * then drawAction. drawAction binds the program, buffer, attributes, uniforms and texture, applies
 * blend, cull, depth, clear and viewport state, and issues glDrawArrays. Each GL step is followed
 * by checkGlErrorWithPrefix with a label naming that step.
 */
package app.gl

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.FloatBuffer
import java.util.Arrays

/**
 * Holds one GL program with its vertex buffer and texture; everything is configured
 * through string keys in [params].
 */
class GlHelper(val id: String) {

    /**
     * Set at the very start of createProgram. It makes draw and reloadBuffer skip program
     * creation, and it lets destroy delete GL objects.
     */
    var initialized = false
    /**
     * Filled by reloadBuffer as uploaded floats divided by floats per vertex. drawAction uses it
     * only when params has no VERTEX_COUNT.
     */
    var vertexCount: Int? = null
    /**
     * True until reloadBuffer runs, and set back to true by destroy. While it is true, both draw
     * and drawAction re-upload SOURCE_BUFFER before drawing.
     */
    var needsReload = true
    var logTag: String = tag
    /**
     * Keys are read with "as?" casts, so a value of the wrong type acts like a missing key and
     * falls back to a default or skips the step.
     */
    val params = LinkedHashMap<String, Any>()

    /**
     * Removes the helper from the registry first, so a later get(id) builds a fresh helper. GL
     * deletes run only if createProgram has run.
     */
    fun destroy() {
        instances.remove(id)
        if (initialized) {
            // A missing or non-Int value gives -1, which skips the buffer delete.
            val vertexBuffer = params["BUFFER_VERTEX"] as? Int ?: -1
            val buffers = intArrayOf(vertexBuffer)
            if (vertexBuffer >= 0) {
                GLES20.glDeleteBuffers(1, buffers, 0)
                logTag.checkGlErrorWithPrefix("$id destroy() GLES20.glDeleteBuffers(1, ${buffers[0]}, 0)")
            }
            val textureId = params["TEXTURE_ID"] as? Int
            val textureFile = params["TEXTURE_FILE"] as? File
            // The texture is deleted only when this helper created it from a file, a resource or
            // as an empty texture. An id given through setTextureId with none of those keys is
            // left for its owner to delete.
            val ownsTexture = textureFile != null || params["TEXTURE_RESOURCE_ID"] != null || params["NEED_EMPTY_TEXTURE"] as? Boolean == true
            if (textureId != null && ownsTexture) {
                val textures = intArrayOf(textureId)
                GLES20.glDeleteTextures(1, textures, 0)
                logTag.checkGlErrorWithPrefix("$id destroy() GLES20.glDeleteTextures(1, ${textures[0]}, 0)")
            }
            val program = params["PROGRAM"] as? Int
            if (program != null) {
                GLES20.glDeleteProgram(program)
                logTag.checkGlErrorWithPrefix("$id destroy() GLES20.glDeleteProgram($program)")
            }
        }
        // All settings, including shader sources and uniforms, are dropped here. The next
        // createProgram falls back to the defaults unless the caller fills params again.
        params.clear()
        initialized = false
        needsReload = true
    }

    /**
     * Builds the whole GL side in a fixed order: program and shaders, attribute locations, uniform
     * locations, texture, then an empty vertex buffer. initialized is set first, so a later call
     * is skipped even if a step fails.
     */
    fun createProgram() {
        initialized = true
        logTag.checkGlErrorWithPrefix("$id befor glCreateProgram")
        val program = GLES20.glCreateProgram()
        logTag.checkGlErrorWithPrefix("$id after glCreateProgram")
        params["PROGRAM"] = program
        val vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        logTag.checkGlErrorWithPrefix("$id after glCreateShader(GL_VERTEX_SHADER)")
        params["SHADER_VERTEX"] = vertexShader
        val fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        logTag.checkGlErrorWithPrefix("$id after glCreateShader(GL_FRAGMENT_SHADER)")
        params["SHADER_FRAGMENT"] = fragmentShader
        // A custom fragment source takes precedence. Otherwise NEED_USE_EXTERNAL_TEXTURE chooses
        // between the external-image default and the 2D-sampler default.
        val vertexSource = params["SOURCE_SHADER_VERTEX"] as? String ?: defaultVertexShader
        val fragmentSource = params["SOURCE_SHADER_FRAGMENT"] as? String ?: if (params["NEED_USE_EXTERNAL_TEXTURE"] as? Boolean == true) defaultExternalFragmentShader else defaultFragmentShader
        GLES20.glShaderSource(vertexShader, vertexSource)
        logTag.checkGlErrorWithPrefix("$id after glShaderSource(vshader)")
        GLES20.glCompileShader(vertexShader)
        logTag.checkGlErrorWithPrefix("$id after glCompileShader(vshader)\n$vertexSource")
        GLES20.glShaderSource(fragmentShader, fragmentSource)
        GLES20.glCompileShader(fragmentShader)
        logTag.checkGlErrorWithPrefix("$id after glCompileShader(fshader)\n$fragmentSource")
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        logTag.checkGlErrorWithPrefix("$id after glLinkProgram")
        // Shaders attached to a program are only marked for deletion, so the linked program keeps
        // working and the shaders are freed together with it.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        // The program stays current after this method returns, which glGetUniformLocation below
        // does not need but later uniform setup can rely on.
        GLES20.glUseProgram(program)

        // attributes
        val attributeNames = params["ATTRIBUTE_NAMES"] as? Array<String> ?: defaultAttributeNames
        // Defaults are written back into params because drawAction returns without drawing when
        // ATTRIBUTES, ATTRIBUTE_SIZES or ATTRIBUTE_OFFSETS are missing.
        params["ATTRIBUTE_NAMES"] = attributeNames
        val sizes = params["ATTRIBUTE_SIZES"] as? IntArray ?: defaultAttributeSizes
        params["ATTRIBUTE_SIZES"] = sizes
        updateStride()
        val offsets = params["ATTRIBUTE_OFFSETS"] as? IntArray ?: defaultAttributeOffsets
        params["ATTRIBUTE_OFFSETS"] = offsets
        updateStride()
        // Locations are stored in the same order as the names. A name the linked program does not
        // use gets -1 from glGetAttribLocation.
        val attributes = IntArray(attributeNames.size)
        attributeNames.forEachIndexed { index, name ->
            attributes[index] = GLES20.glGetAttribLocation(program, name)
            logTag.checkGlErrorWithPrefix("$id initAttributes after glGetAttribLocation($program, $name)")
        }
        params["ATTRIBUTES"] = attributes
        Log.w(logTag, "$id attributes: ${Arrays.toString(attributes)}, names: ${Arrays.toString(attributeNames)}, offsets: ${Arrays.toString(offsets)}, sizes: ${Arrays.toString(sizes)}, ")

        // uniforms: location -> name
        val floatVars = params["SHADER_VARS_MAP_FLOAT"] as? MutableMap<String, Float>
        val floatArrayVars = params["SHADER_VARS_MAP_FLOAT_ARR"] as? MutableMap<String, FloatArray>
        // Maps location to name. If both maps hold the same name, they share one location, and
        // drawAction then sends the float value.
        val shaderVars = params["SHADER_VARS"] as? MutableMap<Int, String> ?: LinkedHashMap()
        if (floatVars != null) {
            for ((name, _) in floatVars) {
                val location = GLES20.glGetUniformLocation(program, name)
                logTag.checkGlErrorWithPrefix("$id after glGetUniformLocation($program, $name)")
                shaderVars[location] = name
            }
        }
        if (floatArrayVars != null) {
            for ((name, _) in floatArrayVars) {
                val location = GLES20.glGetUniformLocation(program, name)
                logTag.checkGlErrorWithPrefix("$id after glGetUniformLocation($program, $name)")
                shaderVars[location] = name
            }
        }
        params["SHADER_VARS"] = shaderVars
        val customFragmentSource = params["SOURCE_SHADER_FRAGMENT"] as? String
        // Opacity is registered only when it was not requested already and the fragment shader
        // is either the default or declares it. Its value of 1 makes the default shader output
        // fully opaque.
        if (!shaderVars.containsValue("opacity") && (customFragmentSource == null || customFragmentSource.contains("uniform float opacity"))) {
            setUniformFloat("opacity", 1f)
            // opacity was added to the float map after the loops above had run, so its location is
            // looked up here on its own.
            val location = GLES20.glGetUniformLocation(program, "opacity")
            logTag.checkGlErrorWithPrefix("$id after glGetUniformLocation($program, opacity)")
            shaderVars[location] = "opacity"
        }

        // texture
        val textureFile = params["TEXTURE_FILE"] as? File
        // Texture source precedence is an existing file, then a resource id with a CONTEXT, then
        // an empty texture. A TEXTURE_FILE that does not exist falls through to the resource and
        // empty-texture cases.
        if (textureFile != null && textureFile.exists()) {
            val absolutePath = textureFile.absolutePath
            var stream: FileInputStream? = null
            val bitmap: Bitmap? = try {
                val options = BitmapFactory.Options()
                options.inScaled = false
                // This pass only reads outWidth and outHeight. No pixels are decoded, so the
                // call's null result is ignored.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(absolutePath, options)
                val maxSide = Math.max(options.outWidth, options.outHeight)
                val decodeOptions = BitmapFactory.Options()
                decodeOptions.inScaled = false
                if (maxSide > 2048) {
                    // downsample by a power of two so the larger side fits into 2048 px
                    val ratio = Math.ceil(maxSide.toDouble() / 2048).toInt()
                    var sampleSize = 1
                    while (sampleSize < ratio) {
                        sampleSize *= 2
                    }
                    decodeOptions.inSampleSize = sampleSize
                }
                stream = FileInputStream(File(absolutePath))
                // The Rect is passed as the outPadding argument.
                val decoded = BitmapFactory.decodeStream(stream, Rect(0, 0, 0, 0), decodeOptions)
                // A null or zero-byte result is turned into an exception so that the catch blocks
                // below yield a null bitmap.
                if (decoded == null || decoded.byteCount == 0) {
                    if (decoded == null) {
                        throw Exception("Texture bitmap input stream is null ($absolutePath)")
                    }
                    throw Exception("Texture bitmap input stream is empty ($absolutePath)")
                }
                decoded
            } catch (e: IOException) {
                null
            } catch (e: Exception) {
                // Every failure, I/O or otherwise, only leaves no texture. TEXTURE_ID keeps
                // whatever value it had.
                null
            } finally {
                // The stream is closed on success and on failure, and errors from close are
                // ignored.
                try {
                    stream?.close()
                } catch (e: Exception) {
                }
            }
            if (bitmap != null) {
                initTexture(bitmap)
            }
        } else {
            val context = params["CONTEXT"] as? Context
            val resourceId = params["TEXTURE_RESOURCE_ID"] as? Int
            if (context != null && resourceId != null) {
                // initTexture recycles this bitmap after uploading it.
                val bt = BitmapFactory.decodeResource(context.resources, resourceId)
                initTexture(bt)
            } else if (params["NEED_EMPTY_TEXTURE"] as? Boolean == true) {
                // Creates a texture name with no image data and only sets its sampling parameters.
                // The target matches what drawAction binds it to when NEED_USE_EXTERNAL_TEXTURE is
                // set.
                val textures = intArrayOf(0)
                GLES20.glGenTextures(1, textures, 0)
                val textureId = textures[0]
                GLES20.glBindTexture(if (params["NEED_USE_EXTERNAL_TEXTURE"] as? Boolean == true) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D, textureId)
                setTextureParameters()
                logTag.checkGlErrorWithPrefix("$id after glTexParameteri")
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
                setTextureId(textureId)
            }
        }

        // The buffer is created empty here. reloadBuffer fills it on the next draw, because
        // needsReload is still true.
        val buffers = intArrayOf(0)
        GLES20.glGenBuffers(1, buffers, 0)
        params["BUFFER_VERTEX"] = buffers[0]
        logTag.checkGlErrorWithPrefix("after glGenBuffers")
    }

    /**
     * Uploads the bitmap as mip level 0 RGBA on GL_TEXTURE_2D, applies linear filtering and
     * clamping, unbinds, and stores the id. The bitmap is recycled, so callers must not use it
     * afterward. An upload failure is only logged, and the id is still stored.
     */
    fun initTexture(bitmap: Bitmap) {
        val textures = intArrayOf(0)
        GLES20.glGenTextures(1, textures, 0)
        val textureId = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        try {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap, GLES20.GL_UNSIGNED_BYTE, 0)
        } catch (e: Exception) {
            Log.e(tag, "GLH.initTexture GLUtils.texImage2D fail $e")
        }
        setTextureParameters()
        logTag.checkGlErrorWithPrefix("$id after glTexParameteri")
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        bitmap.recycle()
        setTextureId(textureId)
    }

    /**
     * Uploads SOURCE_BUFFER, or the default full-screen quad, into BUFFER_VERTEX and derives
     * vertexCount from it. It creates the program first if needed, because the buffer name only
     * exists after createProgram.
     */
    fun reloadBuffer() {
        if (!initialized) {
            createProgram()
        }
        logTag.checkGlErrorWithPrefix("beefor reloadBuffer")
        // Cleared before the upload, so it is false even when BUFFER_VERTEX is missing and nothing
        // is uploaded.
        needsReload = false
        val vertices = params["SOURCE_BUFFER"] as? FloatArray ?: defaultVertices
        val vertexBuffer = params["BUFFER_VERTEX"] as? Int
        if (vertexBuffer != null) {
            val sizes = params["ATTRIBUTE_SIZES"] as? IntArray
            // floatsPerVertex assumes the last attribute in the arrays ends each vertex. With the
            // defaults, 12 + 2*4 = 20 bytes, which is 5 floats.
            val floatsPerVertex = strideOf(params) / 4
            // Integer division drops a partial trailing vertex. For example, the default 30 floats
            // give 6 vertices, and 32 floats would also give 6.
            val calculatedVertexCount = vertices.size / floatsPerVertex
            Log.w(logTag, "GLH[\"$id\"] reloadBuffer calculatedVertexCount: $vertexCount -> $calculatedVertexCount")
            vertexCount = calculatedVertexCount
            val buffer = FloatBuffer.wrap(vertices)
            val byteCount = vertices.size * 4
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
            // The size is in bytes, at 4 per float. GL_DYNAMIC_DRAW fits a buffer that is
            // re-uploaded whenever needsReload is set again.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteCount, buffer, GLES20.GL_DYNAMIC_DRAW)
            logTag.checkGlErrorWithPrefix("after reloadBuffer")
        }
    }

    /**
     * Values are read by name on every draw, so changing an already registered uniform takes
     * effect on the next draw without rebuilding the program.
     */
    fun setUniformFloat(name: String, value: Float) {
        val floatVars = params["SHADER_VARS_MAP_FLOAT"] as? MutableMap<String, Float> ?: LinkedHashMap()
        floatVars[name] = value
        params["SHADER_VARS_MAP_FLOAT"] = floatVars
    }

    /**
     * The array length chooses the GL call in drawAction: 1 to 4 floats set a float or vector, 9 a
     * 3x3 matrix, and 16 a 4x4 matrix. Any other length is ignored.
     */
    fun setUniformFloatArr(name: String, value: FloatArray) {
        val arrayVars = params["SHADER_VARS_MAP_FLOAT_ARR"] as? MutableMap<String, FloatArray> ?: LinkedHashMap()
        arrayVars[name] = value
        params["SHADER_VARS_MAP_FLOAT_ARR"] = arrayVars
    }

    /**
     * A null argument keeps the previous TEXTURE_ID instead of removing it.
     */
    fun setTextureId(textureId: Int?) {
        if (textureId != null) {
            params["TEXTURE_ID"] = textureId
        }
    }

    /**
     * Applies to whatever texture is currently bound to the chosen target, so the caller must bind
     * the texture first. It uses linear filtering and clamp-to-edge on both axes.
     */
    fun setTextureParameters() {
        val target = if (params["NEED_USE_EXTERNAL_TEXTURE"] as? Boolean == true) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    // stride in bytes: offset of the last attribute plus its float size
    fun updateStride() {
        val offsets = params["ATTRIBUTE_OFFSETS"] as? IntArray ?: defaultAttributeOffsets
        val sizes = params["ATTRIBUTE_SIZES"] as? IntArray ?: defaultAttributeSizes
        // With the defaults, offsets [0, 12] and sizes [3, 2] give 12 + 2*4 = 20 bytes.
        stride = offsets.last() + sizes.last() * 4
    }

    companion object {

        /**
         * Registry keyed by helper id. get adds entries, and destroy removes them.
         */
        val instances = mutableMapOf<String, GlHelper>()

        /**
         * Returns the registered helper for the id, or creates one and registers it. A helper
         * built directly with the constructor is not in the registry until it passes through here.
         */
        operator fun get(id: String): GlHelper {
            var glh = instances[id]
            if (glh == null) {
                glh = GlHelper(id)
            }
            instances[id] = glh
            return glh
        }

        val tag = "CameraAR-glh"

        /**
         * These defaults stand in for missing params keys in drawAction. The boolean ones mean
         * depth testing and culling are switched off, and clearing is switched on, unless params
         * say otherwise.
         */
        val defaultDrawMethod = GLES20.GL_TRIANGLES
        val defaultWidth = 720
        val defaultHeight = 1280
        val defaultBlendSrc = GLES20.GL_SRC_ALPHA
        val defaultBlendDst = GLES20.GL_ONE_MINUS_SRC_ALPHA
        val depthDisabledDefault = true
        val clearEnabledDefault = true
        val cullDisabledDefault = true
        val defaultCullMode = GLES20.GL_BACK
        val defaultClearFlags = GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT
        val defaultClearRgba = floatArrayOf(0f, 0f, 0f, 1f)
        /**
         * Passes coord through as the clip-space position with no transform, and forwards texcoord
         * to the fragment stage. The attribute names match defaultAttributeNames.
         */
        val defaultVertexShader = ("" +
                "\n            attribute vec3 coord;" +
                "\n            attribute vec2 texcoord;" +
                "\n            varying vec2 vtexcoord;" +
                "\n            void main(void){" +
                "\n                vtexcoord = texcoord;" +
                "\n                gl_Position = vec4(coord, 1.0);" +
                "\n            }" +
                "\n        ").trimIndent()
        /**
         * Samples the 2D texture and replaces its alpha with the opacity uniform, which
         * createProgram sets to 1 by default.
         */
        val defaultFragmentShader = ("" +
                " " +
                "\n            #ifdef GL_ES" +
                "\n            precision highp float;" +
                "\n            #endif" +
                " " +
                "\n            varying vec2 vtexcoord;" +
                "\n            uniform sampler2D texture;" +
                " " +
                "\n            uniform float opacity;" +
                "\n            void main(void){" +
                "\n                vec4 c = texture2D(texture, vtexcoord);" +
                "\n                c.a = opacity;" +
                " " +
                "\n                gl_FragColor = c;" +
                " " +
                "\n            }" +
                "\n        ").trimIndent()
        /**
         * Same logic as the 2D default, but it samples through samplerExternalOES under the
         * external-image extension. It is chosen only when NEED_USE_EXTERNAL_TEXTURE is set and no
         * custom fragment source is given.
         */
        private val defaultExternalFragmentShader = ("" +
                "\n            #extension GL_OES_EGL_image_external : require" +
                "\n            #ifdef GL_ES" +
                "\n            precision highp float;" +
                "\n            #endif" +
                " " +
                "\n            varying vec2 vtexcoord;" +
                "\n            uniform samplerExternalOES texture;" +
                " " +
                "\n            uniform float opacity;" +
                "\n            void main(void){" +
                "\n                vec4 c = texture2D(texture, vtexcoord);" +
                "\n                c.a = opacity;" +
                " " +
                "\n                gl_FragColor = c;" +
                " " +
                "\n            }" +
                "\n        ").trimIndent()

        /**
         * Names, sizes and offsets are parallel arrays indexed per attribute. Here coord is 3
         * floats at byte 0, and texcoord is 2 floats at byte 12.
         */
        val defaultAttributeNames = arrayOf(
                "coord",
                "texcoord")

        val defaultAttributeSizes = intArrayOf(
                3,
                2)

        val defaultAttributeOffsets = intArrayOf(
                0,
                12)

        /**
         * Equals 5 floats of 4 bytes, matching the default attribute layout.
         */
        val defaultStride = 20
        /**
         * Used by drawAction only when neither VERTEX_COUNT nor vertexCount is set.
         */
        val defaultVertexCount = 6
        /**
         * Two triangles covering clip space from -1 to 1. Each row is x, y, z, u, v, with texture
         * coordinates from 0 to 1 matching the corners.
         */
        val defaultVertices = floatArrayOf(
                -1f, -1f, 0f, 0f, 0f,
                1f, -1f, 0f, 1f, 0f,
                1f, 1f, 0f, 1f, 1f,

                -1f, -1f, 0f, 0f, 0f,
                1f, 1f, 0f, 1f, 1f,
                -1f, 1f, 0f, 0f, 1f)

        /**
         * Shared by every instance, not kept per helper. Each createProgram overwrites it, while
         * reloadBuffer and drawAction compute the stride from each helper's own params.
         */
        var stride: Int? = null

        /**
         * Same formula as updateStride, but the value comes from the given map, so each helper's
         * own layout is used.
         */
        private fun strideOf(params: Map<String, Any>): Int {
            val offsets = params["ATTRIBUTE_OFFSETS"] as? IntArray ?: defaultAttributeOffsets
            val sizes = params["ATTRIBUTE_SIZES"] as? IntArray ?: defaultAttributeSizes
            return offsets.last() + sizes.last() * 4
        }

        /**
         * Does nothing for a null helper, or when PROGRAM or BUFFER_VERTEX is missing. Otherwise
         * it sets up state in a fixed order and draws. GL state such as blend, cull and depth is
         * global, so settings from one helper carry over to the next unless that helper overrides
         * them.
         */
        val drawAction: (GlHelper?) -> Unit = action@{ glh ->
            if (glh == null) return@action
            /** DRAW METHOD **/
            var tag = glh.logTag
            val c = glh.params
            val g = instances
            val id = glh.id
            tag.checkGlErrorWithPrefix("$id befor draw")
            val pr = c["PROGRAM"] as? Int
            if (pr != null) {
                GLES20.glUseProgram(pr); tag.checkGlErrorWithPrefix("$id draw after glUseProgram($pr)")
                val vb = c["BUFFER_VERTEX"] as? Int
                if (vb != null) {
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vb)
                    // drawAction can be invoked directly rather than through draw, so it
                    // re-uploads pending vertex data itself. It does so after binding the buffer.
                    if (glh.needsReload){
                        glh.reloadBuffer()
                    }
                    tag.checkGlErrorWithPrefix("$id draw after glBindBuffer($vb)")
                    // attributes
                    val at = c["ATTRIBUTES"] as? IntArray ?: return@action
                    val sz = c["ATTRIBUTE_SIZES"] as? IntArray ?: return@action
                    val of = c["ATTRIBUTE_OFFSETS"] as? IntArray ?: return@action
                    val stride_ = strideOf(c)
                    // Every stored location is enabled. Sizes and offsets must have at least as
                    // many entries as ATTRIBUTES.
                    at.forEachIndexed { ix, index -> GLES20.glEnableVertexAttribArray(index); tag.checkGlErrorWithPrefix("$id ${ix + 1} draw after glEnableVertexAttribArray($index)") }
                    // Each attribute reads s floats starting at byte o of every vertex, and
                    // vertices are strideOf(c) bytes apart.
                    var ix = 0; at.forEach { index -> val s = sz[ix]; val o = of[ix]; GLES20.glVertexAttribPointer(index, s, GLES20.GL_FLOAT, false, stride_, o); tag.checkGlErrorWithPrefix("$id ${ix + 1} draw after glVertexAttribPointer($index, $s, GL_FLOAT, false, $stride_, $o)"); ix++ }
                    /** UNIFORMS */
                    val g2 = instances
                    val uniformsMap = c["SHADER_VARS"] as? MutableMap<Int, String>
                    val floatMap = c["SHADER_VARS_MAP_FLOAT"] as? MutableMap<String, Float>
                    val floatArrMap = c["SHADER_VARS_MAP_FLOAT_ARR"] as? MutableMap<String, FloatArray>
                    // For each location, the float value is sent if one exists under that name.
                    // Otherwise the array value is sent.
                    uniformsMap?.forEach { (k, v) ->
                        val f = floatMap?.get(v)
                        val fArr = floatArrMap?.get(v)
                        if (f != null) {
                            GLES20.glUniform1f(k, f); tag.checkGlErrorWithPrefix("$id $v draw after glUniform1f($f)")
                        } else if (fArr != null) {
                            when (fArr.size) {
                                1 -> {
                                    GLES20.glUniform1fv(k, 1, fArr, 0); tag.checkGlErrorWithPrefix("$id $v draw after glUniform1fv(${Arrays.toString(fArr)})")
                                }
                                2 -> {
                                    GLES20.glUniform2fv(k, 1, fArr, 0); tag.checkGlErrorWithPrefix("$id $v draw after glUniform2fv(${Arrays.toString(fArr)})")
                                }
                                3 -> {
                                    GLES20.glUniform3fv(k, 1, fArr, 0); tag.checkGlErrorWithPrefix("$id $v draw after glUniform3fv(${Arrays.toString(fArr)})")
                                }
                                4 -> {
                                    GLES20.glUniform4fv(k, 1, fArr, 0); tag.checkGlErrorWithPrefix("$id $v draw after glUniform4fv(${Arrays.toString(fArr)})")
                                }
                                9 -> {
                                    GLES20.glUniformMatrix3fv(k, 1, false, fArr, 0); tag.checkGlErrorWithPrefix("$id $v draw after glUniformMatrix3fv(${Arrays.toString(fArr)})")
                                }
                                16 -> {
                                    GLES20.glUniformMatrix4fv(k, 1, false, fArr, 0); tag.checkGlErrorWithPrefix("$id $v draw after glUniformMatrix4fv(${Arrays.toString(fArr)})")
                                }
                            }
                        }
                    }
                    /** TEXTURE */
                    val g3 = instances
                    // The default of -1 skips binding. The texture goes to unit 0, which is also
                    // the initial unit of any sampler uniform left unset.
                    val textureId = c["TEXTURE_ID"] as? Int  ?: -1
                    if (textureId >= 0) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0); val textureMode = if (c["NEED_USE_EXTERNAL_TEXTURE"] as? Boolean == true) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D; GLES20.glBindTexture(textureMode, textureId); tag.checkGlErrorWithPrefix("$id draw after glBindTexture")
                    }
                    // Blending stays enabled for later draws until some helper sets
                    // BLENDING_DISABLED.
                    if (c["BLENDING_ENABLED"] as? Boolean == true){
                        val src = c["BLENDING_SRC"] as? Int ?: defaultBlendSrc
                        val dst = c["BLENDING_DST"] as? Int ?:  defaultBlendDst
                        GLES20.glEnable(GLES20.GL_BLEND); GLES20.glBlendFunc(src, dst); tag.checkGlErrorWithPrefix("$id draw after glBlendFunc")
                    }
                    if (c["BLENDING_DISABLED"] as? Boolean == true) {
                        GLES20.glDisable(GLES20.GL_BLEND);   tag.checkGlErrorWithPrefix("$id draw after glDisable(GL_BLEND)")
                    }
                    if (c["CULL_ENABLED"] as? Boolean == true) {
                        val cullMode = c["CULL_MODE"] as? Int ?: defaultCullMode
                        GLES20.glEnable(GLES20.GL_CULL_FACE); tag.checkGlErrorWithPrefix(("$id draw after glEnable(GL_CULL_FACE:${cullMode})"))
                        GLES20.glCullFace(cullMode); tag.checkGlErrorWithPrefix("$id draw after glCullFace(GL_CULL_MODE:$cullMode)")
                    }
                    // With the default true, culling is turned off again right after CULL_ENABLED
                    // turns it on. Keeping it on requires setting CULL_DISABLED to false as well.
                    if (c["CULL_DISABLED"] as? Boolean ?: cullDisabledDefault) {
                        GLES20.glDisable(GLES20.GL_CULL_FACE); tag.checkGlErrorWithPrefix("$id draw after glDisable(GL_CULL_FACE)")
                    }
                    /** CLEAR AND SETUP DRAW CONTEXT ***/
                    // depth
                    if (c["DEPTH_ENABLED"] as? Boolean == true) {
                        GLES20.glEnable(GLES20.GL_DEPTH_TEST);   tag.checkGlErrorWithPrefix("$id draw after glEnable(GL_DEPTH_TEST)")
                        val depthFunc = c["DEPTH_FUNC"] as? Int
                        if (depthFunc != null) {
                            GLES20.glDepthFunc(depthFunc);   tag.checkGlErrorWithPrefix("$id draw after glDepthFunc")
                        }
                    }
                    // The same default applies here: DEPTH_ENABLED alone is undone by this step.
                    // DEPTH_DISABLED must also be false for depth testing to stay on.
                    if (c["DEPTH_DISABLED"] as? Boolean ?: depthDisabledDefault) {
                        GLES20.glDisable(GLES20.GL_DEPTH_TEST); tag.checkGlErrorWithPrefix("$id draw after glDisable(GL_DEPTH_TEST)")
                    }
                    // clear
                    if (c["CLEAR_ENABLED"] as? Boolean ?: clearEnabledDefault) {
                        val rgba = c["CLEAR_RGBA"] as? FloatArray ?: defaultClearRgba
                        GLES20.glClearColor(rgba[0], rgba[1], rgba[2], rgba[3]); tag.checkGlErrorWithPrefix("$id draw after glClearColor($rgba)")
                        val clearFlags = c["CLEAR_FLAGS"] as? Int ?: defaultClearFlags
                        GLES20.glClear(clearFlags); tag.checkGlErrorWithPrefix("$id draw after glClear($clearFlags)")
                    }
                    /** USE VIEW PORT IF NEEDED **/
                    if (c["VIEWPORT_USE"] as? Boolean == true) {
                        val vx: Int = c["VIEWPORT_X"] as? Int ?: 0
                        val vy: Int = c["VIEWPORT_Y"] as? Int ?: 0
                        val vw: Int = c["VIEWPORT_WIDTH"] as? Int ?: defaultWidth
                        val vh: Int = c["VIEWPORT_HEIGHT"] as? Int ?: defaultHeight
                        GLES20.glViewport(vx, vy, vw, vh); tag.checkGlErrorWithPrefix("${id} draw after glViewport($vx, $vy, $vw, $vh)")
                    }
                    /** DRAW **/
                    val drawMethod = c["DRAW_METHOD"] as? Int ?: defaultDrawMethod
                    // Precedence is VERTEX_COUNT from params, then vertexCount from the last
                    // reloadBuffer, then 6.
                    val vertexCount = c["VERTEX_COUNT"] as? Int ?: glh.vertexCount ?: defaultVertexCount
                    val vertexStart = c["VERTEX_START"] as? Int ?: 0
                    tag = if (id.contains("shadow")) tag else tag
                    GLES20.glDrawArrays(drawMethod, vertexStart, vertexCount); tag.checkGlErrorWithPrefix("$id draw after glDrawArrays()")
                    // Unbinding the buffer and disabling the attributes means the next helper's
                    // draw starts without this helper's vertex state.
                    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0); tag.checkGlErrorWithPrefix("$id draw after glBindBuffer(0)")
                    for (index in at) {
                        GLES20.glDisableVertexAttribArray(index)
                    }; tag.checkGlErrorWithPrefix("$id draw after glDisableVertexAttribArray")
                }
            }
        }

        /**
         * Entry point for one frame's draw. It creates the program once and re-uploads vertices
         * while needsReload is set. Both steps must run before drawAction, which skips drawing
         * when PROGRAM or BUFFER_VERTEX is missing.
         */
        fun draw(glh: GlHelper) {
            if (!(glh.initialized)) {
                glh.createProgram()
            }
            if (glh.needsReload) {
                glh.reloadBuffer()
            }
            drawAction.invoke(glh)
        }
    }
}
