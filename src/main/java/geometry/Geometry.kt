package geometry

import android.graphics.PointF
import kotlin.math.sqrt

/**
 * Euclidean distance between two points.
 */
fun PointF.distance(p: PointF): Float {
    val dx = x - p.x
    val dy = y - p.y
    return sqrt(dx * dx + dy * dy)
}

/**
 * The vector from p to this point.
 */
operator fun PointF.minus(p: PointF): PointF = PointF(x - p.x, y - p.y)
