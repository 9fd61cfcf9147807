package ar.mivedex

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Look of a marker button label. Paddings, margins and spacings are percents of a text line's
 * height; scale is the share of the marker width one line of text takes.
 */
class TextStyle {
    var typeface: Typeface? = null
    var textSize = 14f
    var color = Color.BLACK
    /** Sample text used to measure a line. */
    var text = "0"
    var letterSpacing = 0f
    var maxWidth = 0f
    var maxHeight = 0f
    var paddingX = 0f
    var paddingY = 0f
    var marginX = 0f
    var marginY = 0f
    var radius = 0f
    var cornerRadius = 0f
    var shadowOffset = PointF(0f, 0f)
    var shadowBounds = RectF(0f, 0f, 0f, 0f)
    var scale = 0.1f
    var spacingX = 20f
    var spacingY = 20f
    var iconSpacing = 20f
}
