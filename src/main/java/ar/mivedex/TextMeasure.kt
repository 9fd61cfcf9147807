package ar.mivedex

import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics

/**
 * Measures a label as it will be drawn: the size of the laid-out text (wrapped at maxWidth when
 * given) goes to outSize, the height of its first line to outLineHeight[0].
 */
class TextMeasure(private val text: String) {
    var typeface: Typeface? = null
    var textSize = 14f
    var textColor = Color.BLACK
    var maxWidth = 0
    var alignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER
    var outLineHeight: FloatArray? = null
    var outSize: Point? = null

    fun measure(metrics: DisplayMetrics) {
        val paint = TextPaint().apply {
            typeface = this@TextMeasure.typeface
            color = textColor
            isAntiAlias = true
            textSize = this@TextMeasure.textSize * metrics.scaledDensity
        }
        val width = if (maxWidth > 0) maxWidth else Math.max(1, Math.ceil(paint.measureText(text).toDouble()).toInt())
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(alignment)
            .build()
        var textWidth = 0f
        for (i in 0 until layout.lineCount) textWidth = Math.max(textWidth, layout.getLineWidth(i))
        outSize?.set(Math.ceil(textWidth.toDouble()).toInt(), layout.height)
        outLineHeight?.let {
            it[0] = if (layout.lineCount > 0) (layout.getLineBottom(0) - layout.getLineTop(0)).toFloat() else 0f
        }
    }
}
