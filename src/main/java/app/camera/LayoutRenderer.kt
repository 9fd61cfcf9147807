package app.camera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import api.model.IndexModel
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import cn.garretix.sdk.VideoRenderer
import ru.talvomex.mmrs.MyApp
import java.nio.FloatBuffer

/**
 * A renderer that shows an Android layout on the marker (the base of VisitkaBehaviour):
 * layoutResId() is inflated and bound (bindLayout), the atlasLayoutResId() layout gives the button
 * places (bindAtlasLayout), and the laid-out view is drawn into a bitmap (renderToBitmap) that
 * becomes the texture of the quads written by updateVertices, drawn with the subclass's
 * vertexShader()/fragmentShader().
 */
open class LayoutRenderer(model: IndexModel, index: Int) : VideoRenderer(model, index, false) {
    var program = 0
    var vertexBuffer = 0
    var coordAttrib = -1
    var texcoordAttrib = -1
    /** The rendered layout; uploaded as the texture on the next frame while dirty. */
    var bitmap: Bitmap? = null
    var dirty = false
    /** The atlas layout, laid out at the size of the marker viewport. */
    var atlasLayout: ViewGroup? = null
    private var layoutTexture = 0

    init {
        tag = TAG.LAYOUT
    }

    open fun layoutResId(): Int = 0
    open fun atlasLayoutResId(): Int = 0
    open fun vertexShader(): String? = null
    open fun fragmentShader(): String? = null
    open fun bindLayout(view: View?) {}
    open fun bindAtlasLayout(viewLayout: ViewGroup) {}
    open fun updateLayout(viewLayout: ViewGroup) {}
    open fun onPrepare() {}

    fun currentActivity(): Activity? = MyApp.currentActivity?.get()

    /** True when the marker's content is a video file or stream. */
    fun hasVideo(): Boolean = mediaTableItem?.let { item ->
        !item.cloudLink.isNullOrEmpty() || VIDEO_EXTENSIONS.any { item.relativePath.endsWith(it, true) }
    } ?: false

    /**
     * Width for a card of `size` ("1:1", "4:3", "16:9"... width:height, or a plain ratio) whose
     * other side is the dimension `dimenRes`; `horizontal` keeps the height, else the width, fixed.
     */
    fun scaledSize(size: String?, dimenRes: Int, horizontal: Boolean): Int {
        val side = currentActivity()?.resources?.getDimension(dimenRes) ?: return 0
        val parts = size?.split(":", "x", "/")?.mapNotNull { it.trim().toFloatOrNull() } ?: emptyList()
        val ratio = when {
            parts.size >= 2 && parts[1] != 0f -> parts[0] / parts[1]
            parts.size == 1 && parts[0] > 0f -> parts[0]
            else -> 1f
        }
        return (if (horizontal) side * ratio else side / ratio).toInt()
    }

    /** view's bounds relative to parent (both in one view tree), as fractions of parent's size. */
    fun relativeBounds(view: View, parent: View): RectF {
        val v = offsetInTree(view)
        val p = offsetInTree(parent)
        val w = parent.width.toFloat().coerceAtLeast(1f)
        val h = parent.height.toFloat().coerceAtLeast(1f)
        return RectF((v[0] - p[0]) / w, (v[1] - p[1]) / h, (v[0] - p[0] + view.width) / w, (v[1] - p[1] + view.height) / h)
    }

    private fun offsetInTree(view: View): FloatArray {
        val offset = floatArrayOf(0f, 0f)
        var v: View? = view
        while (v != null) {
            offset[0] += v.left.toFloat()
            offset[1] += v.top.toFloat()
            v = v.parent as? View
        }
        return offset
    }

    /** view's rect relative to parent as VideoRenderer's layout: x, y, width, height (fractions of parent), rotation. */
    fun layoutRect(view: View, parent: View): FloatArray {
        val b = relativeBounds(view, parent)
        return floatArrayOf(b.left, b.top, b.width(), b.height(), 0f)
    }

    /** Inflates, binds and renders the layout on the main thread; the texture follows on the next frame. */
    fun refresh() {
        Handler(Looper.getMainLooper()).post {
            val activity = currentActivity() ?: return@post
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(layoutResId(), null) as? ViewGroup ?: return@post
            bindLayout(view)
            measure(view)
            if (atlasLayoutResId() != 0) {
                val atlas = inflater.inflate(atlasLayoutResId(), null) as? ViewGroup
                if (atlas != null) {
                    bindAtlasLayout(atlas)
                    measure(atlas)
                    atlasLayout = atlas
                }
            }
            updateLayout(view)
            bitmap = renderToBitmap(view, bitmap)
            dirty = true
        }
    }

    private fun measure(view: View) {
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }

    /** Draws the laid-out view into bitmap, or into a new one when bitmap is missing or of another size. */
    open fun renderToBitmap(view: View?, bitmap: Bitmap?): Bitmap? {
        view ?: return null
        if (view.width <= 0 || view.height <= 0) return null
        val target = if (bitmap != null && !bitmap.isRecycled && bitmap.width == view.width && bitmap.height == view.height) {
            bitmap.apply { eraseColor(0) }
        } else {
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        }
        view.draw(Canvas(target))
        return target
    }

    override fun init() {
        super.init()
        val vs = vertexShader() ?: return
        val fs = fragmentShader() ?: return
        val p = GLES20.glCreateProgram()
        for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to vs, GLES20.GL_FRAGMENT_SHADER to fs)) {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            GLES20.glAttachShader(p, shader)
        }
        GLES20.glLinkProgram(p)
        program = p
        onProgramCreated(p)
        val ids = IntArray(2)
        GLES20.glGenBuffers(1, ids, 0)
        GLES20.glGenTextures(1, ids, 1)
        vertexBuffer = ids[0]
        layoutTexture = ids[1]
        onPrepare()
        refresh()
    }

    open fun onProgramCreated(programId: Int) {
        coordAttrib = GLES20.glGetAttribLocation(programId, "coord")
        texcoordAttrib = GLES20.glGetAttribLocation(programId, "texcoord")
    }

    override fun render(P: Matrix44F, V: Matrix44F, markerSize: Vec2F, controllerFrame: Int) {
        this.controllerFrame = controllerFrame
        // the loaders register a layout renderer without init(); its GL side is built on its first frame
        if (program == 0) init()
        if (program == 0) return
        val bmp = bitmap
        if (dirty && bmp != null && !bmp.isRecycled) {
            dirty = false
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layoutTexture)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        }
        if (bitmap == null) return
        updatePTL(V, P, markerSize, PTL)
        setupRenderState()
        setupDepthTest()
        updateVertices(markerSize)
        bindVertexAttributes()
        drawVertices()
    }

    open fun setupRenderState() {
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "PTL"), 1, false, PTL.data, 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "fade"), fade)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, layoutTexture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "texture"), 0)
    }

    open fun setupDepthTest() {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
    }

    /** x, y, z, u, v per vertex. */
    open fun bindVertexAttributes() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
        GLES20.glEnableVertexAttribArray(coordAttrib)
        GLES20.glEnableVertexAttribArray(texcoordAttrib)
        GLES20.glVertexAttribPointer(coordAttrib, 3, GLES20.GL_FLOAT, false, 4 * 5, 0)
        GLES20.glVertexAttribPointer(texcoordAttrib, 2, GLES20.GL_FLOAT, false, 4 * 5, 4 * 3)
    }

    /** Two triangles covering the marker. */
    open fun drawVertices() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
    }

    open fun updateVertices(markerSize: Vec2F) {
        val w = markerSize.data[0] / 2
        val h = markerSize.data[1] / 2
        val coord = floatArrayOf(
            w, h, 0f, 0f, 0f, w, -h, 0f, 0f, 1f, -w, -h, 0f, 1f, 1f,
            w, h, 0f, 0f, 0f, -w, -h, 0f, 1f, 1f, -w, h, 0f, 1f, 0f
        )
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, coord.size * 4, FloatBuffer.wrap(coord), GLES20.GL_DYNAMIC_DRAW)
    }

    override fun dispose() {
        super.dispose()
        if (vertexBuffer != 0) {
            GLES20.glDeleteBuffers(1, intArrayOf(vertexBuffer), 0)
            vertexBuffer = 0
        }
        if (layoutTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(layoutTexture), 0)
            layoutTexture = 0
        }
        bitmap?.recycle()
        bitmap = null
        atlasLayout = null
    }

    companion object {
        val VIDEO_EXTENSIONS = listOf(".mp4", ".m4v", ".mov", ".webm", ".3gp")
    }
}
