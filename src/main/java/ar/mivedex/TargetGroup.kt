package ar.mivedex

import android.graphics.Point
import android.graphics.RectF
import api.model.ButtonModelBase

/**
 * The laid-out buttons of one marker. Rectangles are in marker image pixels: bounds is the button,
 * clip its shadow, padding its background, uvBounds its icon and frame its text.
 */
class TargetGroup {
    var items: ArrayList<TargetItem> = ArrayList()
    /** Widest a label's text may be before it wraps. */
    var labelMaxWidth: Int = 0

    class TargetItem(
        val target: ButtonModelBase,
        val info: LabelDefaults.PathData,
        /** Size of the marker image the rectangles refer to. */
        val size: Point,
        val bounds: RectF,
        val clip: RectF,
        val padding: RectF,
        val uvBounds: RectF,
        val frame: RectF,
        val style: TextStyle
    ) {
        /** Marker units per pixel of size. */
        var scale: Float = 1f
    }
}
