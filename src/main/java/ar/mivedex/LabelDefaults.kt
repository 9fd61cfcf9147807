/*
 * Gathers label settings for one target. The constructor keeps the TargetInfo, and the companion
 * holds string constants for alignment and directions, location aliases that reuse those same
 * strings, and one default TextStyle built once. PathData and Frame are small holders with no
 * behavior of their own.
 */
package ar.mivedex

import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import api.model.ButtonModelBase

// ═══════════════════════════════════════════════════════════════════════════════
// LABEL DEFAULTS
// ═══════════════════════════════════════════════════════════════════════════════

class LabelDefaults(val target: TargetInfo) {

    class PathData(button: ButtonModelBase, start: PointF, end: PointF, val xs: FloatArray, val ys: FloatArray)

    /**
     * A new Frame starts with size (0, 0) and an empty segment list.
     */
    class Frame {
        /**
         * The val fixes the PointF reference, but its x and y stay writable, so a frame's size is
         * changed in place.
         */
        val size: PointF = PointF(0.0f, 0.0f)
        val segments: ArrayList<TargetGroup.TargetItem> = ArrayList()
    }

    companion object {
        // Alignment
        @JvmField
        val alignCenter         = "center"

        // Directions
        @JvmField
        val directionLeft       = "left"
        @JvmField
        val directionUp         = "up"
        @JvmField
        val directionRight      = "right"
        @JvmField
        val directionDown       = "down"
        @JvmField
        val directionRightTopKey = "right-top"

        // Label text alignment by button location: start, end (either end key) or centred
        @JvmField
        val startLocation       = directionLeft
        @JvmField
        val endLocation         = directionRight
        @JvmField
        val altEndLocation      = directionRightTopKey

        @JvmField
        val defaultStyle        =
            TextStyle().apply {
                typeface        = Typeface.DEFAULT_BOLD
                textSize        = 14f
                color           = Color.BLACK
                text            = "0"
                letterSpacing   = 0.0858f
                maxWidth        = 120f
                maxHeight       = 120f
                paddingX        = 40f
                paddingY        = 40f
                marginX         = 50f
                marginY         = 100f
                radius          = 60f
                cornerRadius    = 30f
                shadowOffset    = PointF(3f, 3f)
                shadowBounds    = RectF(-5f, -5f, 5f, 5f)
            }
    }
}
