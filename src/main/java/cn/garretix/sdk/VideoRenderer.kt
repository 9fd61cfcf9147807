/*
 * Draws a video on a tracked marker as one textured quad with OpenGL ES 2.0, and creates and
 * releases the video player as the marker is found and lost. init() builds the shader program, the
 * buffers and the texture id that is handed to the player, so it has to run before foundBehaviour
 * opens a source. Each frame, raycast(...) turns the view, projection and target matrices into PTL
 * and tests the colliders. render(...) then resizes the quad to the marker, sizes the video once
 * it is prepared, requests the player's UV transform and draws. inBehaviour broadcasts this
 * renderer on VIDEO_SIGNAL_NAME, and every other subscribed renderer with a different marker hash
 * answers through onAnotherIn, while the tuning table in the companion object is shared by all
 * instances.
 */
package cn.garretix.sdk

import android.graphics.PointF
import android.net.Uri
import android.opengl.GLES20
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import api.model.IndexModel
import api.model.MediaTableItem
import app.activation.AppConstants
import app.renrebex.GarreTixVideo
import app.renrebex.VideoPlayerHolder
import app.camera.ActiveRendererLogger
import app.camera.ar.ArCameraView
import app.camera.ar.ProjectionOverlay
import app.camera.ar.copyArrayAt
import app.camera.ar.copyRange
import app.camera.ar.loadMatrix
import app.camera.ar.logArray
import app.render.FrameClock
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.getStatParamsMarker
import ru.talvomex.mmrs.cameraeasyar2.material.buildOrientation
import ru.talvomex.mmrs.cameraeasyar2.material.combine
import ru.talvomex.mmrs.cameraeasyar2.material.copy
import ru.talvomex.mmrs.cameraeasyar2.material.identity
import ru.talvomex.mmrs.cameraeasyar2.material.multiply
import ru.talvomex.mmrs.cameraeasyar2.material.projectVector
import ru.talvomex.mmrs.cameraeasyar2.material.rotate
import ru.talvomex.mmrs.cameraeasyar2.material.scale
import ru.talvomex.mmrs.cameraeasyar2.material.transpose
import ru.talvomex.mmrs.cameraeasyar2.material.translate
import ru.talvomex.mmrs.glPrintError
import ru.talvomex.mmrs.observeForever
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.removeObserve
import ru.talvomex.mmrs.saveStringPrefAndCookie
import ru.talvomex.mmrs.toHashed
import ru.talvomex.mmrs.weakObserve

/**
 * Holds one marker's video quad: its GL object names, the PTL matrix, layout and fit state, and
 * the player instance. When standardTexture is false, the init block switches the fragment shader
 * and texture target to external images, and this has to happen before init() compiles frag_code.
 */
open class VideoRenderer(
    @JvmField var data: IndexModel
    , var arMapIndex : Int
    , standardTexture:Boolean
) {

    /**
     * Moves and scales the x/y corners in place by a correction that depends on which way the
     * marker's up axis points on screen. With tuningOff set, the loop assigns each value to
     * itself, so the corners and exttraOffsetM44f are left as they are.
     */
    fun applyExtraOffset( c : Array<FloatArray> , preScale : Float) {
        if (tuningOff){
            for (i in 0 until c.size){
                c[i][0] =  c[i][0]
                c[i][1] =  c[i][1]
            }
        }else {
                // Projects a point half a unit up the marker's y axis and the marker origin
                // through PTL; atan2 of their difference gives the on-screen direction of that
                // axis in radians, despite the name deg.
                val n = floatArrayOf(0f,0.5f,0f,1f)
                val p = floatArrayOf(0f,0f,0f,1f)
                projectVector(PTL.data , n,n)
                projectVector(PTL.data , p, p)
                val ngx = n[0] - p[0]
                val ngy = n[1] - p[1]
                val deg = Math.atan2(ngy.toDouble(), ngx.toDouble()).toFloat()

                val cNear = FloatArray(2)

                val pa90 = 0.45714286f
                val k90180 = -0.057142857f

                // render passes element 14 of S as preScale. Worked: preScale 2 gives 1 -
                // (0.45714286 - 0.11428571) = 0.65714285. The factor shrinks as |preScale| grows
                // and reaches 0 at |preScale| 9.5.
                val preScaleTung = 1f - (pa90 + k90180 * Math.abs(preScale))
                // Dividing by a quarter turn maps atan2's range [-π, π] onto [-2, 2]. Each branch
                // below picks two neighbouring tuning rows and a weight l between them: rows 3→0
                // over (0, 1], 0→1 over (1, 2], 1→2 over (-2, -1] and 2→3 over (-1, 0].
                val kDeg = deg / (PI/2f).toFloat()

                // blend the tuning offsets of the two neighbouring quadrants
                val tunings = FloatArray(3)
                // Example: an angle of 3π/4 gives kDeg 1.5 and l 0.5, so tunings is the mean of
                // rows 0 and 1, (0.0075, 0.0035, 0.00175), and tuningIndex becomes 1 because l is
                // not below 0.5. Both sides of each boundary give the same row: kDeg 1 yields row
                // 0 in the last branch, and just above 1 yields row 0 here. The offset therefore
                // changes smoothly as the marker turns.
                if (kDeg > 1f && kDeg <= 2f){
                    val l = kDeg - 1f
                    tunings[0] = tuning[0][0] * (1f - l) + tuning[1][0] * l
                    tunings[1] = tuning[0][1] * (1f - l) + tuning[1][1] * l
                    tunings[2] = tuning[0][2] * (1f - l) + tuning[1][2] * l
                    tuningIndex = if (l < 0.5f) 0 else 1
                }else if (kDeg > -2f && kDeg <= -1f ){
                    val l = 1f - ( - kDeg - 1f)
                    tunings[0] = tuning[1][0] * (1f - l) + tuning[2][0] * l
                    tunings[1] = tuning[1][1] * (1f - l) + tuning[2][1] * l
                    tunings[2] = tuning[1][2] * (1f - l) + tuning[2][2] * l
                    tuningIndex = if (l < 0.5f) 1 else 2
                }else if (kDeg > -1f && kDeg <= 0f ){
                    val l = 1f - ( 0f - kDeg )
                    tunings[0] = tuning[2][0] * (1f - l) + tuning[3][0] * l
                    tunings[1] = tuning[2][1] * (1f - l) + tuning[3][1] * l
                    tunings[2] = tuning[2][2] * (1f - l) + tuning[3][2] * l
                    tuningIndex = if (l < 0.5f) 2 else 3
                }else {
                    val l = kDeg
                    tunings[0] = tuning[3][0] * (1f - l) + tuning[0][0] * l
                    tunings[1] = tuning[3][1] * (1f - l) + tuning[0][1] * l
                    tunings[2] = tuning[3][2] * (1f - l) + tuning[0][2] * l
                    tuningIndex = if (l < 0.5f) 3 else 0
                }

                val offX = tunings[0]
                val offY = tunings[1]
                // The third tuning value is a relative scale: 0.0015 gives extraScaleFactor
                // 1.0015.
                val extraScaleFactor = 1f + tunings[2]

                cNear[0] = offX
                cNear[1] = offY
                // Each corner becomes preScaleTung times the offset plus extraScaleFactor times
                // the corner; z is not changed.
                for (i in 0 until c.size){
                    c[i][0] = preScaleTung * cNear[0] + extraScaleFactor * c[i][0]
                    c[i][1] = preScaleTung * cNear[1] + extraScaleFactor * c[i][1]
                }
                // Resets exttraOffsetM44f to identity, then puts the same scale on indices 0 and 5
                // and the same offset on indices 3 and 7, so it records the transform just applied
                // to the corners.
                val matrix = identity(exttraOffsetM44f)
                exttraOffsetM44f = matrix
                matrix[0] = extraScaleFactor;matrix[5] = extraScaleFactor
                matrix[3] = preScaleTung * cNear[0];matrix[7] = preScaleTung * cNear[1]
        }
    }

    /**
     * Multiplies each corner's x by preScale[0] and its y by preScale[1]; z is untouched. render
     * passes effectExtraScale for both axes.
     */
    fun applySuperScale( c : Array<FloatArray>, preScale: FloatArray) {
        for (i in 0 until c.size){
            c[i][0] =  c[i][0] * preScale[0]
            c[i][1] =  c[i][1] * preScale[1]
        }
    }

    /**
     * Colliders for hit tests, which initCollidersIfNeed keeps at exactly one ProjectionOverlay
     * over layout. center() reads this list under a lock on the list itself.
     */
    val touchables = arrayListOf<ArCameraView>()

    var extra = ""
    var userLabel = "videoRenderer"
    var tag = TAG.DEFAULT
    var storageType = 1
    /**
     * When set, raycast reports a hit on every call, whatever the colliders return.
     */
    var alwaysRaycastSuccess = false
    var raycastVisiblity = RaycastVisibility.ALL
    @JvmField
    var fitMode = FitMode.FIT
    /**
     * Blend weight read by updateLayoutByFitLerp and uploadUVMatrix, each with its own blend; what
     * 0 and 1 select is traced in those methods.
     */
    var fitLerp = 1f
    /**
     * Rotation in degrees, reduced modulo 360 where it is used. It drives the 0°/90° scale blend
     * in uploadUVMatrix and the rotation slot layout[4].
     */
    var rotateLerp = 0f
    var rotation = 0
    var connectedRendererId = 0

    /**
     * GL names and locations filled by init(). 0 means not created, and dispose() relies on this
     * to skip deletion; dispose() also deletes uv3_buffer_gld and mask_uv_buffer_gld when they are
     * non-zero, although init() leaves them 0.
     */
    @JvmField protected var position_buffer_gld: Int = 0
    @JvmField protected var position_attribute_gld: Int = 0
    @JvmField protected var video_uv_buffer_gld: Int = 0
    @JvmField protected var uv3_buffer_gld: Int = 0
    @JvmField protected  var fade_box: Int = 0
    @JvmField protected var ptl_box: Int = 0
    @JvmField protected var faces_buffer_gld: Int = 0
    @JvmField protected var program_box: Int = 0
    @JvmField protected var vertShader: Int = 0
    @JvmField protected var fragShader: Int = 0
    var currentFShader: String? = null
    @JvmField protected var video_uv_attribute_gld: Int = 0
    @JvmField protected var mask_uv_buffer_gld: Int = 0
    protected var pos_layout_box: Int = 0

    @JvmField var video: RenreBex? = null
    /**
     * Set when a new UV matrix or layout must be written into the UV buffer. render acts on it
     * only while uvMatrix is non-null, and uploadUVMatrix clears it.
     */
    @JvmField protected var needSetupVideoTextureUV = false
    var mediaTableItem: MediaTableItem? = null
    @JvmField protected var texture_id: Int = 0
    var shouldSendVideoPlayerSignals = true
    var shouldUseMaskShaders = false
    var maskSize = floatArrayOf(512f,512f)
    @JvmField var mask_texture_id: Int = 0
    /**
     * Player texture transform as returned by getTransformMatrix. setupUVMatrix stores it, and
     * uploadUVMatrix transposes it before use.
     */
    @JvmField protected var uvMatrix: FloatArray? = null
    var replacedUri: Uri? = null
    /**
     * Marker width and height, refreshed from V on every render call.
     */
    @JvmField var markerSize = floatArrayOf(1f,1f)
    var defaultLayout = floatArrayOf(0f,0f,1f,1f,0f)
    /**
     * Five values: x, y, width, height and rotation in degrees. updateLayoutByFitLerp writes into
     * this array element by element, so the array object stays the same; updateLayout copies it
     * into pcl.
     */
    var layout = floatArrayOf(0f,0f,1f,1f,0f)
    /**
     * Uniform scale applied to both quad axes in render, before the tuning offset.
     */
    @JvmField var effectExtraScale:Float = 1f

    /**
     * Frames rendered since the last switch into and out of the in state. render increments both;
     * inBehaviour resets the first on entry, and onAnotherIn and lostBehaviour reset the second.
     */
    @JvmField var renderCallsAfterIn = 0
    @JvmField var renderCallsAfterOut = 0

    /**
     * Alpha multiplier sent to the fragment shader on every draw. init, initializeVideoIfNeed and
     * resetFadeFlags all set it to 0.
     */
    @JvmField var fade = 0f

    var layoutM44f = Matrix44F(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )
    /**
     * Full vertex transform uploaded as the shader's PTL uniform. Only updatePTL reloads it during
     * raycast, so render draws with the pose from the last raycast call.
     */
    @JvmField protected var PTL = Matrix44F(
        1f, 0f, 0f, 0f,
        0f, 1f, 0f, 0f,
        0f, 0f, 1f, 0f,
        0f, 0f, 0f, 1f
    )

    /**
     * Each corner is transformed by PTL alone and the texture coordinate passes through unchanged,
     * so all UV mapping lives in the UV buffer.
     */
    @JvmField var vert_code =
                    "  uniform mat4 PTL;\n" +
                    "  attribute vec4 coord;\n" +
                    "  attribute vec2 texcoord;\n" +
                    "  varying vec2 vtexcoord;\n" +
                    "  void main(void) {\n" +
                    "      vtexcoord = texcoord;\n" +
                    "      gl_Position = PTL*coord;\n" +
                    "  }\n";

        /**
         * Output alpha is the texel alpha times fade. With the blend function set in render, fade
         * 0 adds nothing to the colour buffer and fade 1 draws the texel as it is.
         */
        var frag_code = "#ifdef GL_ES\n" +
                        "precision highp float;\n" +
                        "#endif\n" +
                        "varying vec2 vtexcoord;\n" +
                        "uniform sampler2D texture;\n" +
                        "uniform float fade;\n" +
                        "void main(void){\n" +
                        "     vec4 c = texture2D(texture, vtexcoord);\n" +
                        "     c.a = c.a * fade;\n" +
                        "     gl_FragColor = c;\n" +
                        "}\n"

        @JvmField protected var textureBindingType = GLES20.GL_TEXTURE_2D

    /**
     * Has to run before init() reads frag_code: the extension line must come first in the shader,
     * and the sampler type must match textureBindingType.
     */
    init {
        if (!standardTexture){
            frag_code = "#extension GL_OES_EGL_image_external : require\n" +
                    frag_code.replace("uniform sampler2D texture;","uniform samplerExternalOES texture;")
            textureBindingType = GL_TEXTURE_EXTERNAL_OES
        }
    }

    /**
     * A single observer instance, so the same object that initSignals registers can be removed by
     * deinitSignals.
     */
    protected val signal = object : Observer<Any?> {
        override fun onChanged(signal: Any?) {
            receiveSignalIn(signal)
        }
    }

    private var _markerName : String? = null
    private var markerName : String? = null
    @JvmField protected var videoWidth = 0f
    @JvmField protected var videoHeight = 0f

    @JvmField protected var frame_count = 0
    /**
     * Last tuning transform written by applyExtraOffset; it stays identity while tuningOff is set.
     */
    var exttraOffsetM44f = identity(null)
    protected var controllerFrame = 0
    /**
     * -1 until requestUVMatrix has a video to ask. It is 0 while the player has no usable matrix,
     * in which case render retries every frame, and 1 once a matrix is stored.
     */
    @JvmField var requestedMatrixSuccess = -1
    protected var offsetToOriginM44 = identity(null)
    protected var offsetFromOriginM44 = identity(null)
    protected var scaleToFillM44 = identity(null)
    protected var rotateM44 = identity(null)
    /**
     * Scratch array of 71 floats: 16–31 hold V, 32–47 hold P, 48–63 hold the to matrix and later
     * the built orientation, 64–68 hold the five layout values and 69–70 the mask size. combine
     * writes its result into pcl before PTL is loaded from it.
     */
    protected var pcl = FloatArray(71)
    var markerNameMd5: String? = null
        private set
    val uvArray = floatArrayOf(
        0f, 1f,
        0f, 1f,
        0f, 1f,
        0f, 1f
    )

    val uvArray1 = floatArrayOf(
        0f, 1f,
        0f, 1f,
        0f, 1f,
        0f, 1f
    )

    val uvArray2 = floatArrayOf(
        0f, 1f,
        0f, 1f,
        0f, 1f,
        0f, 1f
    )

    companion object{
        // Texture target used for external-image textures when standardTexture is false.
        const val GL_TEXTURE_EXTERNAL_OES = 0x8D65
        const val USE_GARRETIX_PLAYER = false
        @JvmField var TAAG = "CameraAR-vr"
        // Shared by every instance: applyExtraOffset writes tuningIndex, and tuningOff and tuning
        // apply to all renderers at once.
        var tuningIndex = 0
        var tuningOff = false
        // Four rows of x offset, y offset and relative scale, one per quarter-turn boundary of the
        // marker's screen direction; applyExtraOffset blends neighbouring rows.
        var tuning = arrayOf(
            floatArrayOf(0.007f,0f,0.0015f)
                ,floatArrayOf(0.008f,0.007f,0.002f)
                ,floatArrayOf(0.0025f,0.007f,0.001f)
                ,floatArrayOf(0.0025f,0.0015f,0.002f)
        )
    }

    /**
     * Keeps the low 8 bits of each int, so 0x1FF becomes 0xFF and is stored as the signed byte -1.
     * The output has the same length as the input.
     */
    fun byteArrayFromIntArray(source: IntArray): ByteArray {
        val bytesArray = ByteArray(source.size)
        for (i in bytesArray.indices) {
            bytesArray[i] = (source[i] and 0xFF).toByte()
        }
        return bytesArray
    }

    /**
     * Stays 0 until init() generates the texture. initializeVideoIfNeed hands this id to the
     * player, so init() must come first.
     */
    fun texId()  = texture_id

    /**
     * Centre of the first collider, or null while there are none.
     */
    fun center(): PointF?{
        synchronized(touchables){
            if (touchables.size > 0){
               return  touchables[0].getCenter()
            }
            return null
        }
    }

    /**
     * Tests the point against colliders in list order and returns true at the first hit, so later
     * colliders are not asked. Returns false when there are no colliders.
     */
    fun raycast( x : Float, y : Float) : Boolean {
        var res = false
        for (i in 0 until touchables.size){
            res = res || touchables[i].isHit(x, y)
            if (res)return res
        }
        return res
    }

    /**
     * Changed only by foundBehaviour and lostBehaviour.
     */
    var isFounded = false
        private set
    var isIn = false

    /**
     * Runs when the marker is detected: creates and opens the player if there is none, then
     * reports MARKER_FOUND and stores the last marker id.
     */
    open fun foundBehaviour(){
        isFounded = true

        initializeVideoIfNeed()

        reportFoundEvent()
    }

    /**
     * Calls video.onFound() and resets renderCallsAfterIn only on the transition into the in
     * state. It then posts this renderer under RENDERER_KEY; other renderers receive it in
     * receiveSignalIn and step out through onAnotherIn.
     */
    open fun inBehaviour(){
        video?.onFound()

        if(!isIn){
            isIn = true
            renderCallsAfterIn = 0
        }

        val smap = HashMap<String, Any>()
        smap[AppConstants.RENDERER_KEY] = this
        AppConstants.VIDEO_SIGNAL_NAME.postValue(smap, Lifecycle.State.STARTED)
    }

    /**
     * Reaction to another renderer's in signal: leaves the in state, calls onLost on the player,
     * clears fadeFlag and restarts renderCallsAfterOut. Unlike lostBehaviour, it keeps the player.
     */
    open fun onAnotherIn(){
        isIn = false
        video?.onLost()
        fadeFlag = false
        renderCallsAfterOut = 0
    }

    open fun outBehaviour(){
    }

    fun resetRaycastFlag(){
        raycastResult = false
        previewRaycastResult = false
    }

    /**
     * Full teardown on marker loss. renderCallsAfterOut restarts only if the renderer was in; the
     * raycast flags are cleared, the player is released and MARKER_LOST is reported.
     */
    open fun lostBehaviour(){
        isFounded = false

        if(isIn){
            renderCallsAfterOut = 0
        }
        isIn = false

        resetRaycastFlag()

        deinitializeVideoIfNeed()

        reportLostEvent()
    }
    /**
     * Stored even while no player exists. initializeVideoIfNeed copies loop and mute into each new
     * player, so both settings survive lost/found cycles.
     */
    var loop = true
        set(value) {
            field = value
            video?.setLoop(value)
        }


    var mute = false
        set(value) {
            field = value
            video?.setMute(value)
        }

    val frameReady: Boolean
        get() = video?.secondFrameReady() ?: false

    /**
     * Built once as relativePath + "/" + meta id. It returns "" without caching while
     * mediaTableItem is null, so a later call can still build it.
     */
    val mName: String
        get() {
            if (_markerName == null) {
                val item = mediaTableItem
                if (item == null || data == null) return ""
                _markerName = item.relativePath + "/" + data.meta.id
            }
            return _markerName ?: ""
        }

    fun getMarkerName(): String? = markerName

    /**
     * Builds the GL state and, like every GL call, must run on the thread that owns the GL
     * context. Shaders are compiled and attached before linking, and the program is made current
     * before glUniform1i sets the sampler, because uniform setters act on the current program. It
     * ends by subscribing to the video signal.
     */
    open fun init(){
        Log.w(TAAG, "$markerNameMd5 (${tag}) init()")
        fade = 0f

        "beefor initGl".glPrintError(TAAG, "")

        program_box = GLES20.glCreateProgram()

        if(GLES20.glGetProgramInfoLog(program_box).isNotEmpty()){
            Log.w(TAAG, GLES20.glGetProgramInfoLog(program_box))
        }

        vertShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        GLES20.glShaderSource(vertShader, vert_code)
        GLES20.glCompileShader(vertShader)
        "after initGl glCompileShader vert".glPrintError(TAAG, "")
        fragShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        GLES20.glShaderSource(fragShader, frag_code)
        GLES20.glCompileShader(fragShader)
        "after initGl glCompileShader fragment_shader_string".glPrintError(TAAG, "")

        GLES20.glAttachShader(program_box, vertShader)
        "after initGl glAttachShader vert".glPrintError(TAAG, "")
        GLES20.glAttachShader(program_box, fragShader)
        "after initGl glAttachShader fragment_shader_string".glPrintError(TAAG, "")

        currentFShader = "frag_code"

        GLES20.glLinkProgram(program_box)
        "after initGl glLinkProgram program_box".glPrintError(TAAG, "")
        GLES20.glUseProgram(program_box)
        if(GLES20.glGetProgramInfoLog(program_box).isNotEmpty()){
            Log.e(TAAG, GLES20.glGetProgramInfoLog(program_box))
        }

        "after initGl useProgramm".glPrintError(TAAG, "")

        position_attribute_gld = GLES20.glGetAttribLocation(
            program_box,
            "coord"
        )

        video_uv_attribute_gld = GLES20.glGetAttribLocation(
            program_box,
            "texcoord"
        )

        ptl_box = GLES20.glGetUniformLocation(
            program_box,
            "PTL"
        )

        fade_box = GLES20.glGetUniformLocation(
            program_box,
            "fade"
        )

        "after initGl glGetUniformLocation".glPrintError(TAAG, "")

        if(GLES20.glGetProgramInfoLog(program_box).isNotEmpty()){
            Log.e(TAAG, GLES20.glGetProgramInfoLog(program_box))
        }

        // Gen cube_vertices
        position_buffer_gld = generateOneBuffer()
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, position_buffer_gld)
        // Placeholder unit quad. render replaces this buffer's contents every frame with
        // marker-sized corners, which is why it uses GL_DYNAMIC_DRAW.
        val cube_vertices = flatten(arrayOf(
            floatArrayOf(0.5f, 0.5f, 0.0f),
            floatArrayOf(0.5f, -0.5f, 0.0f),
            floatArrayOf(-0.5f, -0.5f, 0.0f),
            floatArrayOf(-0.5f, 0.5f, 0.0f)
        ))


        // Gen cube_vertex_uvs
        val cube_vertex_uvs = flatten(arrayOf(
            intArrayOf(0, 0),
            intArrayOf(0, 1),
            intArrayOf(1, 1),
            intArrayOf(1, 0)
        ))


        // Gen cube_faces
        val cube_faces = shortArrayOf(3, 2, 1, 0)


        // Send DrawElements data
        var const = FloatBuffer.wrap(cube_vertices)
        // 4 bytes per float, so the 12 vertex floats take 48 bytes.
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            const.limit() * 4,
            const,
            GLES20.GL_DYNAMIC_DRAW
        )

        "after initGl glBufferData cube_vertices".glPrintError(TAAG, "")

        video_uv_buffer_gld = generateOneBuffer()

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, video_uv_buffer_gld)
        // Default UVs, one pair per corner in the vertex order; uploadUVMatrix later overwrites
        // this buffer.
        val constb = FloatBuffer.wrap(FloatArray(cube_vertex_uvs.size) { cube_vertex_uvs[it].toFloat() })
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            constb.limit() * 4,
            constb,
            GLES20.GL_STATIC_DRAW
        )

        "after initGl glBufferData cube_vertex_uvs_buffer".glPrintError(TAAG, "")
        faces_buffer_gld = generateOneBuffer()
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, faces_buffer_gld)
        // Indices 3, 2, 1, 0 are drawn as a triangle fan in render, so corner 3 is the fan's hub.
        val constc = ShortBuffer.wrap(cube_faces)
        GLES20.glBufferData(
            GLES20.GL_ELEMENT_ARRAY_BUFFER,
            constc.limit() * 2,
            constc,
            GLES20.GL_STATIC_DRAW
        )

        "after initGl glBufferData cube_faces".glPrintError(TAAG, "")

        // Send texture to Uniform
        val textureUniformSampler = GLES20.glGetUniformLocation(program_box, "texture")
        // The sampler reads texture unit 0, which render activates before binding texture_id.
        GLES20.glUniform1i(textureUniformSampler, 0)

        // Gen texture
        texture_id = generateOneTexture()

        "after initGl generateOneTexture() texture_id ".glPrintError(TAAG, "")
        // set texture param
        GLES20.glBindTexture(textureBindingType, texture_id)
        // Linear filtering with clamp-to-edge wrapping. External OES textures accept only
        // clamp-to-edge, so these settings fit either target.
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)

        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(textureBindingType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)

        "after initGl glTexParameteri texture_id ".glPrintError(TAAG, "")

        GLES20.glUniform1f(fade_box, fade)
        "after initGl".glPrintError(TAAG, "")

        // Subscribes last, after all GL objects exist.
        initSignals()
    }

    /**
     * Concatenates the rows in order into one array; an empty input gives an empty array.
     */
    fun flatten(arrays: Array<FloatArray>): FloatArray {
        var length = 0
        for (i in arrays.indices) {
            length += arrays[i].size
        }
        val size = length
        val result = FloatArray(size)
        var offset = 0
        for (i in arrays.indices) {
            System.arraycopy(arrays[i], 0, result, offset, arrays[i].size)
            offset += arrays[i].size
        }
        return  result
    }

    /**
     * Integer counterpart used to pack the default UVs before they are converted to floats.
     */
    fun flatten(arrays: Array<IntArray>): IntArray {
        var length = 0
        for (i in arrays.indices) {
            length += arrays[i].size
        }
        val size = length
        val result = IntArray(size)
        var offset = 0
        for (i in arrays.indices) {
            System.arraycopy(arrays[i], 0, result, offset, arrays[i].size)
            offset += arrays[i].size
        }
        return result
    }

    /**
     * Asks GL for one buffer name through a one-element array.
     */
    fun generateOneBuffer(): Int{
        val number = intArrayOf(0)
        GLES20.glGenBuffers(1, number, 0)
        return number[0]
    }

    fun generateOneTexture(): Int{
        val number = intArrayOf(0)
        GLES20.glGenTextures(1, number, 0)
        return number[0]
    }

    /**
     * Keeps exactly one collider. Any other count, including zero, is replaced by a single
     * ProjectionOverlay built on the current layout array.
     */
    open fun initCollidersIfNeed(){
        if(touchables.size != 1){
            touchables.clear()
            touchables.add(
                ProjectionOverlay(layout)
            )
        }
    }

    /**
     * One quad draw per call. PTL must already hold this frame's pose from raycast(...), and the
     * GL context must be current.
     */
    open fun render(
        P: Matrix44F,
        S: Matrix44F,
        V: Vec2F,
        controllerFrame: Int
    ) {
        frame_count++

        renderCallsAfterIn++
        renderCallsAfterOut++

        this.controllerFrame = controllerFrame

        // Every 60th frame, logs S as four rows together with the player position.
        if(frame_count % 60 == 0){
            var sl = "cameraViewMatrix [";
            for (i in 0 until 16) {
                sl = sl + String.format(((if(i%4 == 0)"\n" else "") + "%5.2f" + if (i == 15) "" else ", "), S.data[i]) }
            sl = sl + "\n]"
            Log.w("CameraAR-pf", sl)

            Log.w(TAAG, "$markerNameMd5 render[${frame_count}] , video.frame: ${ video?.currentPosition()}, ${this}")
        }

        FrameClock.tick()

        val markerSizeData = V.data
        // Width over height of the marker, used below when the video size is unknown.
        val markerRatio = markerSizeData[0]/markerSizeData[1]

        markerSize[0] = markerSizeData[0]
        markerSize[1] = markerSizeData[1]
        video?.let {
            // Runs once per player: videoWidth and videoHeight stay non-zero until
            // deinitializeVideoIfNeed resets them to 0.
            if (it.prepared && videoWidth == 0f && videoHeight == 0f){
                it.setMarkerSize(V)
                val old = (videoWidth) to (videoHeight)
                videoWidth = it.getSize().data[0].toFloat()
                videoHeight = it.getSize().data[1].toFloat()

                val limitScaleUp = 8f
                val normalSize = 1024f
                // max(videoWidth, 1) keeps the ratio finite when the width is 0.
                val markerToVideoRatioBase = videoHeight / Math.max(videoWidth, 1f)
                val markerToVideoVRatio = markerToVideoRatioBase
                // Fills an unknown or extreme size from the marker ratio. With a 2:1 marker, 0×600
                // gives width 1200, 100×900 (ratio 9, above 8) gives width 1800, 800×0 gives
                // height 400, and 0×0 gives 1024×512.
                if (videoWidth <= 0.0f && videoHeight > 0f){
                    videoWidth = markerRatio * videoHeight
                }else{
                    if(markerToVideoVRatio > limitScaleUp && videoHeight > 0f) {
                        videoWidth = markerRatio * videoHeight
                    }else if(videoWidth > 0.0f && videoHeight <= 0.0f){
                        videoHeight = videoWidth/markerRatio
                    }else if(videoWidth <= 0.0f && videoHeight <= 0.0f) {
                        if (markerSizeData[0] > markerSizeData[1]){
                            videoWidth = normalSize
                            videoHeight = normalSize/markerRatio
                        }else{
                            videoHeight = normalSize
                            videoWidth = normalSize * markerRatio
                        }
                    }
                }
                Log.w(TAAG, "UVMatrix-render video: [$videoWidth" + "x" + "$videoHeight] <- [${old.first}x${old.second}]")
                // The layout, and then the UV matrix, are computed only after both dimensions are
                // set.
                updateLayoutByFitLerp()
                requestedMatrixSuccess = requestUVMatrix()
            }
        }

        // Retries every frame while the player has not yet given a usable matrix.
        if (requestedMatrixSuccess == 0){
            requestedMatrixSuccess = requestUVMatrix()
        }

        GLES20.glBindBuffer(
            GLES20.GL_ARRAY_BUFFER,
            position_buffer_gld
        )

        val maskHalfSize = effectExtraScale
        val scaleXY = floatArrayOf(maskHalfSize, maskHalfSize)

        // Quad centred on the marker origin, sized to the marker, at z 0. The corners pair by
        // index with the UV pairs in the UV buffer.
        val cube_vertices = arrayOf(
                floatArrayOf(+markerSizeData[0] * 0.5f, +markerSizeData[1] * 0.5f, 0.0f),
                floatArrayOf(+markerSizeData[0] * 0.5f, -markerSizeData[1] * 0.5f, 0.0f),
                floatArrayOf(-markerSizeData[0] * 0.5f, -markerSizeData[1] * 0.5f, 0.0f),
                floatArrayOf(-markerSizeData[0] * 0.5f, +markerSizeData[1] * 0.5f, 0.0f)
        )

        applySuperScale(cube_vertices, scaleXY)
        // The scale runs first, so the tuning offset is not multiplied by effectExtraScale.
        applyExtraOffset(cube_vertices, S.data[14])

        val vertexBuffer = FloatBuffer.wrap(flatten(cube_vertices))
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            vertexBuffer.limit() * 4,
            vertexBuffer,
            GLES20.GL_DYNAMIC_DRAW
        )

        // Standard alpha blending, so the alpha reduced by fade in the shader shows through.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES20.glEnable(GLES20.GL_DEPTH_TEST)

        GLES20.glUseProgram(program_box)

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, position_buffer_gld)
        GLES20.glEnableVertexAttribArray(position_attribute_gld)
        GLES20.glVertexAttribPointer(
            position_attribute_gld, 3,
            GLES20.GL_FLOAT, false, 0, 0
        )

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, video_uv_buffer_gld)
        GLES20.glEnableVertexAttribArray(video_uv_attribute_gld)
        GLES20.glVertexAttribPointer(video_uv_attribute_gld, 2, GLES20.GL_FLOAT, false, 0, 0)

        // Needs both the flag and a matrix; a layout change made before the player reports a
        // matrix waits here until one arrives.
        if(needSetupVideoTextureUV && uvMatrix != null) {
            uploadUVMatrix()
        }

        GLES20.glUniform1f(fade_box, fade)

        // transpose is false, so PTL.data is sent as stored.
        GLES20.glUniformMatrix4fv(ptl_box, 1, false, PTL.data, 0)

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, faces_buffer_gld)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(textureBindingType, texture_id)

        // Four indices as a fan draw the quad as two triangles.
        GLES20.glDrawElements( GLES20.GL_TRIANGLE_FAN, 4, GLES20.GL_UNSIGNED_SHORT, 0)

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    open fun initializeVideoIfNeed()
    {
        if(video == null){

            video = GarreTixVideo(
                data
                , arMapIndex
                , extra
            )

            video!!.shouldSendVideoPlayerSignals = shouldSendVideoPlayerSignals

            video!!.setLoop(loop)
            video!!.setMute(mute)

            Log.w("CameraAR-vr", "initializeVideoIfNeed (replacedUri[markerId: \"${markerNameMd5}\"]: ${replacedUri}) ${this}")

            ActiveRendererLogger.logRenderers()

            if(storageType == 1){
                if(replacedUri != null) {
                    video!!.openVideoFile(replacedUri!!.toString(), texId())
                }else {
                    val item = mediaTableItem
                    if (item != null) {
                        video!!.openVideoFile(item.relativePath, texId())
                    }
                }
            }else{
                if(replacedUri != null) {
                    video!!.openVideoFile(replacedUri!!.toString(), texId())
                }else {
                    var path = "file://" + mediaTableItem?.absolutePath

                    Log.w("CameraAR-vr", "initializeVideoIfNeed ${this}, path: $path")
                    if (mediaTableItem != null){
                        try {
                            val doLink = data.meta.isStream == true
                            val link = mediaTableItem!!.cloudLink
                            if (doLink && link != null){
                                path = link
                            }
                        }catch (e : Exception){

                        }
                        video!!.openStreamingVideo(path, texId())
                    }
                }
            }

            // Each new player starts fully transparent.
            fade = 0f
        }
    }

    /**
     * Calls onLost and then dispose on the player, each under a lock on the player and each in its
     * own try, so dispose still runs when onLost throws. Resetting the size to 0×0 makes render
     * size the next player afresh.
     */
    open fun deinitializeVideoIfNeed(){
        video?.let {
            Log.w("CameraAR-vr", "deinitializeVideoIfNeed (replacedUri:[\"${markerNameMd5}\"]: ${replacedUri})")
            ActiveRendererLogger.logRenderers()
            try{
                synchronized(it){
                    it.onLost()
                }
            }catch(e : Exception){
                Log.w("CameraAR-vr", "video.onLost() fail" + "${markerName} " + e.localizedMessage)
            }
            try {
                synchronized(it){
                    it.dispose()
                }
            }catch(e : Exception){
                Log.w("CameraAR-vr", "video.dispose() fail " + e.localizedMessage)
            }
            video = null
            videoWidth = 0f
            videoHeight = 0f
            resetFadeFlags()
        }
    }

    /**
     * Ignores null, anything that is not a HashMap, maps without RENDERER_KEY, and its own
     * broadcast. A renderer with the same non-null markerNameMd5 is ignored too, so two renderers
     * of one marker do not push each other out. The value under RENDERER_KEY must be a
     * VideoRenderer, or the cast throws.
     */
    fun receiveSignalIn( s : Any?){
        if(s == null)return

        if(! (s is HashMap<*, *>)) return
        val ss = s as HashMap<String,Any?>
        if(!ss.containsKey(AppConstants.RENDERER_KEY)) return
        val eo = ss[AppConstants.RENDERER_KEY]

        if(eo != null && eo !== this) {
            val e = eo as VideoRenderer
            if(markerNameMd5 != null && markerNameMd5 == e.markerNameMd5) return

            onAnotherIn()
        }
    }

    /**
     * Deletes each GL object only when its name is non-zero and then zeroes it, so a second call
     * deletes nothing; the signal observer is removed last. The player is not released here;
     * deinitializeVideoIfNeed does that.
     */
    open fun dispose(){
        Log.w(TAAG, "dispose() ${markerNameMd5}(${tag})")

        if (texture_id != 0) {
            val texture = intArrayOf(texture_id)
            GLES20.glDeleteTextures(1, texture, 0)
            texture_id = 0
        }

        if (faces_buffer_gld != 0) {
            val buffer = intArrayOf(faces_buffer_gld)
            GLES20.glDeleteBuffers(1, buffer, 0)
            faces_buffer_gld = 0
        }

        if (video_uv_buffer_gld != 0) {
            val buffer = intArrayOf(video_uv_buffer_gld)
            GLES20.glDeleteBuffers(1, buffer, 0)
            video_uv_buffer_gld = 0
        }

        if (position_buffer_gld != 0) {
            val buffer = intArrayOf(position_buffer_gld)
            GLES20.glDeleteBuffers(1, buffer, 0)
            position_buffer_gld = 0
        }

        if (mask_uv_buffer_gld != 0) {
            val buffer = intArrayOf(mask_uv_buffer_gld)
            GLES20.glDeleteBuffers(1, buffer, 0)
            mask_uv_buffer_gld = 0
        }

        if (uv3_buffer_gld != 0) {
            val buffer = intArrayOf(uv3_buffer_gld)
            GLES20.glDeleteBuffers(1, buffer, 0)
            uv3_buffer_gld = 0
        }

        if (vertShader != 0){
            GLES20.glDeleteShader(vertShader)
            vertShader = 0
        }
        if (fragShader != 0){
            GLES20.glDeleteShader(fragShader)
            fragShader = 0
        }

        if (program_box != 0) {
            GLES20.glDeleteProgram(program_box)
            program_box = 0
        }

        deinitSignals()
    }

    /**
     * Returns before registering anything when there is no current activity. The observer is
     * registered both with observeForever and with weakObserve on the activity; a failure in the
     * second is logged, and the first registration stays.
     */
    fun initSignals(){
        val owner = MyApp.currentActivity?.get() ?: return
        val lifecycleOwner = owner as LifecycleOwner

        val sn = AppConstants.VIDEO_SIGNAL_NAME
        sn.observeForever(signal)
        try{
            sn.weakObserve(lifecycleOwner, signal)
        }catch (e : Exception){
            Log.e(TAAG, "VideoRenderer.initSignals() ${e}")
            e.printStackTrace()
        }
    }

    fun deinitSignals(){
        AppConstants.VIDEO_SIGNAL_NAME.removeObserve(signal)
    }

    /**
     * Stores the new source and runs the full lost sequence, which releases the current player;
     * the next foundBehaviour opens replacedUri.
     */
    fun reloadVideoWithPath(replacedUri: Uri?){
        this.replacedUri = replacedUri
        lostBehaviour()
        Log.w("CameraAR-vr", "reloadVideoWithPath (replacedUri[markerId: \"${markerNameMd5}\"]: ${this.replacedUri}) ${this}")
        ActiveRendererLogger.logRenderers()
    }

    open var fadeFlag = false
    var raycastResult = false
    var previewRaycastResult = false

    /**
     * Only ever sets fadeFlag; resetFadeFlags and onAnotherIn clear it.
     */
    public fun updateFadeFlag(){
        if(raycastResult){
            fadeFlag = true
        }
    }

    public fun resetFadeFlags(){
        fade = 0f
        fadeFlag = false
    }

    /**
     * Stages V, P and to in pcl, combines them into pcl, transposes the result and loads it into
     * PTL. Slot 48 keeps to, which updateLayout later reads.
     */
    fun updatePTL(V: Matrix44F, P: Matrix44F, marker: Vec2F, to: Matrix44F) {
        identity(pcl)
        pcl.copyArrayAt(V.data, 16, 0L, 16)
        pcl.copyArrayAt(P.data, 32, 0L, 16)
        pcl.copyArrayAt(to.data, 48, 0L, 16)

        val dataV = pcl.copyRange(16, 16)
        val dataP = pcl.copyRange(32, 16)
        val dataTo = pcl.copyRange(48, 16)

        combine(dataV, dataP, dataTo, pcl)
        transpose(pcl)
        PTL.loadMatrix(pcl)
    }

    /**
     * Called by requestUVMatrix; the upload itself happens on the next render.
     */
    fun setupUVMatrix(uvMatrix: FloatArray){
        this.uvMatrix = uvMatrix
        needSetupVideoTextureUV = true
    }

    /**
     * Builds a 2D transform for the four corner UVs and writes them into the UV buffer. It issues
     * GL calls and is called from render.
     */
    fun uploadUVMatrix(){
        needSetupVideoTextureUV = false
        val texCoord0 = floatArrayOf(0f,1f,0f, 1f) // lb
        val texCoord1 = floatArrayOf(0f,0f,0f, 1f) // lt
        val texCoord2 = floatArrayOf(1f,0f,0f, 1f) // rt
        val texCoord3 = floatArrayOf(1f,1f,0f, 1f) // rb

        // rotateLerp reduced modulo 360 and converted to radians.
        val phase = (rotateLerp % 360f) * (Math.PI / 180)
        offsetToOriginM44 = identity(offsetToOriginM44)
        translate(offsetToOriginM44, -0.5f, -0.5f, 0f)
        offsetFromOriginM44 = identity(offsetFromOriginM44)
        translate(offsetFromOriginM44, 0.5f, 0.5f, 0f)

        val markerSide = markerSize[0]
        val markerToUp = markerSize[1]
        val markerRatio = markerSide /markerToUp
        val videoRatio = videoWidth/videoHeight
        // Scale that fits the video inside the marker at 0°; the 90° pair below does the same with
        // the video ratio inverted. Example: a square marker and a 1920×1080 video give sx0 0.5625
        // and sy0 1, and sx90 1 and sy90 0.5625.
        val sx0 = if (markerRatio > videoRatio) 1f else markerRatio /videoRatio
        val sy0 = if (markerRatio>videoRatio) videoRatio/markerRatio else 1f

        val videoToUp = videoHeight
        val videoSide = videoWidth
        val videoRatioR = videoToUp/videoSide
        val sx90 = if (markerRatio > videoRatioR) 1f else markerRatio /videoRatioR
        val sy90 = if (markerRatio > videoRatioR) videoRatioR/markerRatio else 1f

        // cos(2·phase)/2 + 1/2 is 1 at 0° and 180° and 0 at 90° and 270°, so the scale slides
        // between the 0° and 90° pairs as the video turns.
        val baseLerp = cos(2 * phase).toFloat() * .5f + .5f
        scaleToFillM44 = identity(scaleToFillM44)
        // A z scale of 0 flattens the third coordinate.
        scale(scaleToFillM44, sx90 * (1f - baseLerp) + baseLerp * sx0, sy90 * (1f - baseLerp) + baseLerp * sy0, 0f)

        rotateM44 = identity(null)
        rotate(rotateM44, 0f,0f,1f, phase.toFloat())

        var uvMatrixT = identity(null)
        val zRM44 = identity(null)

        // Folds four steps into zRM44 in this sequence: offset to the centre, scale, rotate,
        // offset back. Scaling and rotation therefore happen about the UV point (0.5, 0.5).
        multiply(
            offsetToOriginM44,
            zRM44,
            zRM44
        )
        multiply(
            scaleToFillM44,
            zRM44,
            zRM44
        )
        multiply(
            rotateM44,
            zRM44,
            zRM44
        )
        multiply(
            offsetFromOriginM44,
            zRM44,
            zRM44
        )

        //lerp
        val flerp = fitLerp
        // uvMatrixT is still identity here, so fitLerp 1 replaces the fit-and-rotate transform
        // with identity, and fitLerp 0 keeps it whole.
        val iflerp = (1f - flerp)
        copy(zRM44, FloatArray(16) { index ->
            zRM44[index] * iflerp + uvMatrixT[index] * flerp
        }, 16)

        uvMatrixT = identity(null)

        // Transposes the player matrix by swapping all six off-diagonal pairs; the matrix stays
        // identity when uvMatrix is null.
        uvMatrix?.let { uvMatrix ->
            // transpose the 4x4 player matrix
            val transposed = FloatArray(16)
            copy(transposed, uvMatrix, 16)
            var tmp = transposed[1]
            transposed[1] = transposed[4]
            transposed[4] = tmp

            tmp = transposed[2]
            transposed[2] = transposed[8]
            transposed[8] = tmp

            tmp = transposed[3]
            transposed[3] = transposed[12]
            transposed[12] = tmp

            tmp = transposed[6]
            transposed[6] = transposed[9]
            transposed[9] = tmp

            tmp = transposed[7]
            transposed[7] = transposed[13]
            transposed[13] = tmp

            tmp = transposed[11]
            transposed[11] = transposed[14]
            transposed[14] = tmp

            copy(uvMatrixT, transposed,  16)
        }

        multiply(
            uvMatrixT,
            zRM44,
            zRM44
        )

        // Runs each corner UV through the combined matrix. The results go out as left-bottom,
        // left-top, right-top, right-bottom, pairing with the quad corners by index.
        projectVector(zRM44, texCoord0, texCoord0)
        projectVector(zRM44, texCoord1, texCoord1)
        projectVector(zRM44, texCoord2, texCoord2)
        projectVector(zRM44, texCoord3, texCoord3)

        val result = FloatArray(8)

        result[0] = texCoord0[0]
        result[1] = texCoord0[1]
        result[2] = texCoord1[0]
        result[3] = texCoord1[1]
        result[4] = texCoord2[0]
        result[5] = texCoord2[1]
        result[6] = texCoord3[0]
        result[7] = texCoord3[1]

        val mfb = FloatBuffer.wrap(result)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, video_uv_buffer_gld)

        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            mfb.limit() * 4,
            mfb, GLES20.GL_STATIC_DRAW
        )

        scaleToFillM44.logArray(TAAG + "uploadUVMatrix-scaleToFillM44", 16, "%5.2f", 4)
        Log.w(TAAG, "uploadUVMatrix-scaleToFillM44 params: [\n" +
                "sx0: $sx0\n" +
                "sy0: $sy0\n" +
                "lerp: $baseLerp\n" +
                "sx90: $sx90\n" +
                "sy90: $sy90\n" +
                "rotateLerp: $rotateLerp" + "\n" +
                "kM: $markerRatio" + "\n" +
                "kV: $videoRatioR" + "\n" +
                "videoSize: ${videoWidth}x$videoHeight")

        uvMatrixT.logArray(TAAG + "uploadUVMatrix-uvMatrixT", 16, "%5.2f", 4)
    }

    /**
     * Keeps the name and its hash; receiveSignalIn compares the hash, and the logs show it.
     */
    fun setMarkerName(marker : String){
        markerName = marker
        markerNameMd5 = marker.toHashed()
    }

    /**
     * Per-frame pose update and hit test. It refreshes PTL, keeps the previous result, and
     * recomputes the result from the colliders or alwaysRaycastSuccess. On a change it calls
     * updateFadeFlag, which sets fadeFlag only when the new result is true.
     */
    fun raycast(V: Matrix44F, P: Matrix44F, marker: Vec2F, to: Matrix44F){
        updatePTL(V, P, marker, to)

        previewRaycastResult = raycastResult
        raycastResult = false

        initCollidersIfNeed()
        raycastColliders(V, P, marker)

        raycastResult = raycastResult || alwaysRaycastSuccess
        if (previewRaycastResult != raycastResult) {
            updateFadeFlag()
        }
    }

    /**
     * Every collider is drawn and tested at (0, 0), with no early exit. Hits are or-ed into
     * raycastResult, so one hit is enough; raycast clears the result before this runs.
     */
    open fun raycastColliders(P: Matrix44F, V: Matrix44F, marker: Vec2F){
        for (i in 0 until touchables.size){
            touchables[i].drawFrame(P, V, marker)
            raycastResult = raycastResult or touchables[i].isHit(0f, 0f)
        }
    }

    /**
     * Returns -1 without an GarreTixVideo. Returns 0 while the player has no matrix, or has one with
     * scale 1 and translation 0 on both axes. Returns 1 after storing a matrix. A player whose
     * real transform has exactly those values is therefore asked again every frame.
     */
    fun requestUVMatrix(): Int {
        when(val template = video ?: return -1){
            is GarreTixVideo -> {
                // Finds the player through VideoPlayerHolder by the video's key; a missing entry
                // or missing player also gives 0.
                val key = template.playerKey()
                val uvMatrix = VideoPlayerHolder.find(key)?.player?.getTransformMatrix()
                if (uvMatrix != null) {
                    if(uvMatrix[0] != 1f || uvMatrix[5] != 1f || uvMatrix[12] != 0f || uvMatrix[13] != 0f){
                        setupUVMatrix(uvMatrix)
                        return 1
                    }else{
                        return 0
                    }
                }
                return 0
            }
        }
        return -1
    }

    enum class TAG {
        DEFAULT, LAYOUT, BUTTONS, DDD, EFFECT
    }

    enum class RaycastVisibility {
        ALL, TOUCHES, RAY
    }

    enum class FitMode {
        FIT, FILL, SCALE
    }

    /**
     * Reports MARKER_FOUND with the marker's stat params, then saves the last id.
     */
    fun reportFoundEvent() {
        val map = data.getStatParamsMarker(arMapIndex)
        "MARKER_FOUND".reportEvent(map)
        saveLastQR(map)
    }

    fun reportLostEvent() {
        val map = data.getStatParamsMarker(arMapIndex)
        "MARKER_LOST".reportEvent(map)
    }

    /**
     * The map must contain "id", or the !! throws.
     */
    fun saveLastQR(map: Map<String, Any>) {
        saveStringPrefAndCookie(AppConstants.LAST_QR_KEY, map["id"]!!.toString(), false)
    }

    /**
     * Stores the mode and recomputes the layout immediately.
     */
    fun setFitMode(fitMode: FitMode) {
        this.fitMode = fitMode
        updateLayoutByFitLerp()
    }

    /**
     * Recomputes layout from the marker and video ratios, rotateLerp and fitLerp; does nothing
     * while videoHeight is 0.
     */
    fun updateLayoutByFitLerp(){
        val markerRatio = markerSize[0]/markerSize[1]
        val videoRatio = videoWidth/videoHeight
        if(videoHeight != 0f){
            val defaultLayout = floatArrayOf(0f, 0f, 1f, 1f, 0f)
            val layout = floatArrayOf(0f, 0f, 1f, 1f, 0f)

            // Example: a 1×1 marker with a 1920×1080 video. The video is wider, so layout becomes
            // [0, 0.21875, 1, 0.5625]: full width with the height centred.
            if(videoRatio > markerRatio){
                // l | r
                layout[0] = 0f
                layout[1] = (1f - markerRatio / videoRatio) * .5f
                layout[2] = 1f
                layout[3] = markerRatio/videoRatio
            }else{
                // t | b
                layout[0] = (1f - videoRatio / markerRatio) * .5f
                layout[1] = 0f
                layout[2] = (videoRatio / markerRatio)
                layout[3] = 1f
            }

            layout[4] = rotateLerp % 360f

            val kV = if(videoRatio > markerRatio) markerSize[0]
            else (markerSize[1] * videoRatio)

            val kM = if(videoRatio > markerRatio) markerSize[0]/videoRatio
            else markerSize[1]

            // |sin| of rotateLerp in degrees: 0 at 0° and 180°, 1 at 90°. The shrink factor
            // therefore applies only as the video turns sideways.
            val rKoef = abs(sin((rotateLerp * Math.PI/2) / 90)).toFloat()
            val mKoef = min( (markerSize[1]/ kV), (markerSize[0]/kM))
            // Example: a 2×1 marker, a 1920×1080 video and rotateLerp 90 give width 0.889, kV
            // 1.778, kM 1, mKoef 0.5625 and fsc 0.5625. The size becomes 0.5×0.5625, with the
            // recentred origin at (0.25, 0.21875).
            val fsc = (rKoef * mKoef + (1f - rKoef))

            layout[2] *= fsc
            layout[3] *= fsc

            layout[0] = (1f - layout[2]) * .5f
            layout[1] = (1f - layout[3]) * .5f

            // l1 and l0 always sum to 1 and ease along a sine: fitLerp 0 gives the local default,
            // fitLerp 1 the computed layout, and 0.5 half of each.
            val l1 = sin((fitLerp * 2f - 1f) * Math.PI * 0.5).toFloat() * .5f + .5f
            val l0 = sin((1f - fitLerp * 2f) * Math.PI * 0.5).toFloat() * .5f + .5f
            val temp = FloatArray(5)

            for(i in temp.indices){
                temp[i] = layout[i] * l1 + l0 * defaultLayout[i]
            }

            // Offsets and rotation are added to the field defaultLayout and sizes are multiplied
            // by it. The write happens under a lock on this and flags the UV buffer for re-upload.
            synchronized(this){
                this.layout[0] = this.defaultLayout[0] + temp[0]
                this.layout[1] = this.defaultLayout[1] + temp[1]
                this.layout[2] = this.defaultLayout[2] * temp[2]
                this.layout[3] = this.defaultLayout[3] * temp[3]
                this.layout[4] = this.defaultLayout[4] + temp[4]

                needSetupVideoTextureUV = true
            }
        }
    }

    /**
     * Builds layoutM44f from layout, the mask size and pcl slots 48–63, which updatePTL loads with
     * the to matrix. buildOrientation works on the copy taken from that slot, and the copy is
     * written back before filling layoutM44f.
     */
    open fun updateLayout(maskSize: Vec2F) {

        pcl.copyArrayAt(layout, 64, 0L, 5)
        pcl.copyArrayAt(maskSize.data, 69, 0L, 2)

        val ready = pcl.copyRange(48, 16)

        val from = pcl.copyRange(64, 5)
        val to = pcl.copyRange(69, 2)

        buildOrientation(from, to, ready)

        pcl.copyArrayAt(ready, 48, 0L, 16)
        layoutM44f.data.copyArrayAt(pcl, 0, 48L, 16)

    }

    /**
     * Returns the text after the last dot of toString, for example "a.b.Foo@1c" gives "Foo@1c",
     * and returns "null" for null. split drops trailing empty parts, so a string made only of dots
     * yields no parts and is returned whole.
     */
    fun shortName(o: Any?): String {
        if (o == null) return "null"
        val parts = "\\.".toPattern().split(o.toString())
        if (parts.isEmpty()) return o.toString()
        return parts[parts.size - 1]
    }

}
