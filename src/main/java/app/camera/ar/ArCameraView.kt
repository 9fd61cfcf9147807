/*
 * Declares a renderer view that reports its size, center point and readiness, and accepts a
 * rotation.
 */
package app.camera.ar

import android.graphics.PointF

interface ArCameraView : ArFrameRenderer {

    fun getWidth(): Int

    fun getHeight(): Int

    fun getCenter(): PointF

    fun setRotation(rot: Int)

    fun isReady(): Boolean
}
