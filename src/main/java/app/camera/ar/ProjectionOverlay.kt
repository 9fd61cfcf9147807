/*
 * Keeps an on-screen quad for a tracked target. drawFrame projects the quad's four corners with
 * the frame's projection and camera matrices and an orientation model matrix, then stores two
 * screen-space triangles that isHit tests taps against. The model matrix is rebuilt from layout
 * and the quad size only when the size changes. drawFrame and getCenter share the corner scratch
 * array and the matrices under a lock on this. postPending and flushPending pair up: one posts a
 * deferred main-thread action, the other later posts its hide action.
 */
package app.camera.ar

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Observer
import app.camera.DeferredAction
import app.camera.SignalObserver2
import cn.garretix.Matrix44F
import cn.garretix.Vec2F
import ru.talvomex.mmrs.cameraeasyar2.material.buildOrientation
import ru.talvomex.mmrs.cameraeasyar2.material.identity
import ru.talvomex.mmrs.cameraeasyar2.material.isInside
import ru.talvomex.mmrs.cameraeasyar2.material.projectPoint

class ProjectionOverlay(layout: FloatArray) : ArCameraView {
    private val layout: FloatArray
    internal var observers: app.camera.ar.ObserverList? = null
    /**
     * Starts true so the first drawFrame builds the orientation matrix.
     */
    private var dirty: Boolean
    /**
     * Orientation matrix kept between frames; starts as identity and is replaced whenever the size
     * changes.
     */
    private val matrix: Matrix44F
    private var size: Vec2F
    @JvmField var visible: Boolean
    /**
     * Twelve floats: six x,y pairs, forming two triangles of three screen points each.
     */
    private val vertices: FloatArray
    internal var tracking: Boolean = false
    private val projectionMatrix: FloatArray
    private val cameraMatrix: FloatArray
    private val modelMatrix: FloatArray
    /**
     * Scratch point in homogeneous form, reused by drawFrame and getCenter only while holding the
     * lock.
     */
    private val corners: FloatArray
    internal var frameCount: Int = 0
    internal var hitCount: Int = 0
    /**
     * Five values passed to buildOrientation; starts as 0,0,0,0,1 and is refreshed from layout on
     * each rebuild.
     */
    private val viewport: FloatArray
    private val sizeBuffer: FloatArray
    /**
     * Holds one triangle (six floats) followed by the tapped point (two floats), the input
     * isInside reads.
     */
    private val tempBuffer: FloatArray
    var state: Int = 0
    private var pending: Boolean = false
    private var liveData: Observer<Any>? = null
    var onSuccess: (() -> Unit)? = null
    var onError: (() -> Any)? = null

    init {
        this.layout = layout
        this.dirty = true
        this.matrix = Matrix44F(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        this.size = Vec2F(1f, 1f)
        this.visible = true
        this.vertices = floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
        this.projectionMatrix = identity(null)
        this.cameraMatrix = identity(null)
        this.modelMatrix = identity(null)
        this.corners = floatArrayOf(0f, 0f, 0f, 1f)
        this.viewport = FloatArray(5) { i -> if (i == 4) 1f else 0f }
        this.sizeBuffer = FloatArray(2)
        this.tempBuffer = FloatArray(8)
    }

    override fun setRotation(rotation: Int) {
        this.state = rotation
    }

    // Projects the four corners of a quad of the given size, centred at the origin,
    // and stores them as two screen-space triangles in vertices.
    override fun drawFrame(matrix1: Matrix44F, matrix2: Matrix44F, vec: Vec2F) {
        var v: FloatArray
        var m1: FloatArray
        var m2: FloatArray
        var i: Int
        v = corners
        m1 = cameraMatrix
        m2 = modelMatrix
        // A new width or height forces a rebuild; the comparison is exact float equality.
        if (this.size.data[0] != vec.data[0] || this.size.data[1] != vec.data[1]) {
            this.dirty = true
        }
        this.size = vec
        if (this.dirty) {
            this.dirty = false
            viewport.copyArrayAt(layout, 0, 0L, 5)
            i = 0
            do {
                sizeBuffer[i] = vec.data[i]
                i += 1
            } while (i < 2)
            buildOrientation(viewport, sizeBuffer, m2)
            matrix.loadMatrix(m2)
        }
        // Corners sit at plus or minus half the size around the origin, e.g. size (4, 2) gives
        // (2,1), (2,-1), (-2,-1), (-2,1), each with z 0 and w 1.
        var halfWidth = (vec.data[0] / 2f)
        var halfHeight = (vec.data[1] / 2f)
        var topRight = floatArrayOf(halfWidth, halfHeight, 0f, 1f)
        var bottomRight = floatArrayOf((vec.data[0] / 2f), ((-vec.data[1]) / 2f), 0f, 1f)
        var bottomLeft = floatArrayOf(((-vec.data[0]) / 2f), ((-vec.data[1]) / 2f), 0f, 1f)
        var topLeft = floatArrayOf(((-vec.data[0]) / 2f), (vec.data[1] / 2f), 0f, 1f)
        // Locked so getCenter never sees the matrices or the corners scratch array half-updated by
        // this block.
        synchronized(this) {
            projectionMatrix.storeMatrix(matrix1)
            m1.storeMatrix(matrix2)
            m2.storeMatrix(matrix)
            v.copyArray(topRight)
            projectPoint(v, projectionMatrix, m1, m2, v)
            // Top right opens both triangles, at slots 0 and 6, and bottom left, at 4 and 8, is
            // shared, giving triangles (TR, BR, BL) and (TR, BL, TL).
            vertices.copyArrayAt(v, 0, 0L, 2)
            vertices.copyArrayAt(v, 6, 0L, 2)
            v.copyArray(bottomRight)
            projectPoint(v, projectionMatrix, m1, m2, v)
            vertices.copyArrayAt(v, 2, 0L, 2)
            v.copyArray(bottomLeft)
            projectPoint(v, projectionMatrix, m1, m2, v)
            vertices.copyArrayAt(v, 4, 0L, 2)
            vertices.copyArrayAt(v, 8, 0L, 2)
            v.copyArray(topLeft)
            projectPoint(v, projectionMatrix, m1, m2, v)
            vertices.copyArrayAt(v, 10, 0L, 2)
        }
    }

    override fun isReady(): Boolean {
        // True only for a positive odd state: 3 gives true, while 0, 90 and -3 give false, because
        // Kotlin's remainder keeps the sign of the dividend.
        return this.state % 2 > 0
    }

    override fun getWidth(): Int {
        return this.state
    }

    override fun getHeight(): Int {
        return this.frameCount
    }

    // Tests the point against both triangles of the projected quad.
    override fun isHit(x: Float, y: Float): Boolean {
        var v: FloatArray
        var hit: Boolean
        v = vertices
        // First pass tests the triangle TR, BR, BL from vertices 0..5, with the point in slots
        // 6..7.
        tempBuffer.copyArrayAt(v, 0, 0L, 6)
        tempBuffer.copyArrayAt(floatArrayOf(x, y), 6, 0L, 2)
        v = tempBuffer
        if (isInside(v) > 0) {
            hit = true
            return hit
        }
        // Second pass overwrites only the triangle part with vertices 6..11 (TR, BL, TL); the
        // point stays in slots 6 and 7.
        tempBuffer.copyArrayAt(vertices, 0, 6L, 6)
        if (isInside(v) > 0) {
            hit = true
            return hit
        }
        return false
    }

    override fun getCenter(): PointF {
        val v = floatArrayOf(0f, 0f, 0f, 1f)
        synchronized(this) {
            // Resetting corners to the origin and projecting it with the last frame's matrices
            // gives the quad's centre on screen.
            corners.copyArray(v)
            projectPoint(corners, projectionMatrix, cameraMatrix, modelMatrix, corners)
            v[0] = corners[0]
            v[1] = corners[1]
        }
        return PointF(v[0], v[1])
    }

    fun setVisible(show: Boolean) {
        visible = show
        // Hiding also clears the tracking flag and both counters.
        if (!show) {
            frameCount = 0
            tracking = false
            hitCount = 0
        }
    }

    fun flushPending() {
        // Does nothing unless postPending has run since the last flush.
        if (!pending) return
        liveData?.let {
            Handler(Looper.getMainLooper()).post(
                HideViewAction(
                    it,
                    1
                )
            )
        }
        // Clearing both lets the next postPending post again.
        liveData = null
        pending = false
    }

    companion object {

        @JvmStatic
        fun postPending(r: ProjectionOverlay) {
            // The pending flag keeps repeated calls from posting more than once before
            // flushPending runs.
            if (!r.pending) {
                r.pending = true
                val observer = SignalObserver2(4, r)
                // Stored so flushPending can hand this same observer to HideViewAction.
                r.liveData = observer
                Handler(Looper.getMainLooper()).post(DeferredAction(null, 1, observer))
            }
        }
    }
}
