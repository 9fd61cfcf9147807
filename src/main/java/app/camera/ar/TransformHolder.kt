package app.camera.ar

import android.graphics.PointF
import android.util.Pair
import androidx.lifecycle.Observer

/**
 * Touch-driven transform of a 3D model: the rotation (axis xyz and angle w), translation and
 * scale the renderer builds its model matrix from, and the touch history the gestures read.
 */
class TransformHolder {
    var isEnabled = true
    val points = ArrayList<PointF>()
    val pairs = ArrayList<Pair<PointF, PointF>>()
    val touchTimes = ArrayList<Long>()
    var isTouching = false
    var touchFrames = 0
    var inView = false
    var isMirrored = false
    var manualRotate = false
    var rotationSpeed = 0f
    var rotationDelta = 0f
    val rotation = floatArrayOf(0f, 0f, 1f, 0f)
    val translation = floatArrayOf(0f, 0f, 0f)
    val scale = floatArrayOf(1f, 1f, 1f)
    val m44 = FloatArray(16)
    var scrollObserver: Observer<Any>? = null

    companion object {
        /** The front camera is in use; set by the camera switch. */
        var isSelfie = false
        /** Some model is being touched. */
        var touchActive = false
        /** Some model is still spinning after a drag. */
        var wasScrolling = false
        var invertRotation = false
    }
}
