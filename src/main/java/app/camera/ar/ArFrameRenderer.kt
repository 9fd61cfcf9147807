/*
 * Contract for drawing one AR frame with given matrices and hit-testing screen points.
 */
package app.camera.ar

import cn.garretix.Matrix44F
import cn.garretix.Vec2F

interface ArFrameRenderer {
    fun drawFrame(viewMatrix: Matrix44F, projectionMatrix: Matrix44F, viewportSize: Vec2F)
    fun isHit(screenX: Float, screenY: Float): Boolean
}
