/*
 * Draws a string word-wrapped inside a circle whose diameter is the view's height. onDraw computes
 * the usable chord width at each row, packs words greedily into those rows, and draws each row at
 * an x chosen by the paint's alignment. textSize, textColor, textAlign, fontFamily, textStyle and
 * antiAliasing reach the paint only in the constructor, while text and rowInterval are read on
 * every draw.
 */
package ru.talvomex.mmrs.cameraeasyar2.zodiak

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import app.activation.ResourceIds
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos

class CircleTextView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    var textPaint: TextPaint? = null
    var text: String = ""
    var textSize: Int = 14
    var textColor = Int.MIN_VALUE
    /**
     * Ordinal into Paint.Align.values() (0 LEFT, 1 CENTER, 2 RIGHT); any other value makes init
     * throw when the alignment is applied.
     */
    var textAlign: Int = 1
    var fontFamily: String = ""
    var antiAliasing: Boolean = true
    var rowInterval: Float = 1f
    var textStyle: Int = 0

    init {
        if (context != null && attrs != null) {
            val a = context.obtainStyledAttributes(attrs, ResourceIds.attrIdsE)

            text = a.getString(2) ?: ""

            textSize = a.getDimensionPixelSize(5, 14)
            fontFamily = a.getString(0) ?: ""
            textColor = a.getColor(4, Int.MIN_VALUE)
            textStyle = a.getInteger(6, 0)
            textAlign = a.getInteger(3, Paint.Align.CENTER.ordinal)
            rowInterval = a.getFloat(1, 1f)
            antiAliasing = true

            a.recycle()
        }
        if (textPaint == null)
            textPaint = TextPaint()

        textPaint?.isAntiAlias = antiAliasing

        val density = resources.displayMetrics.density
        textPaint?.textSize = textSize.toFloat()
        textPaint?.textAlign = Paint.Align.values()[textAlign]
        textPaint?.typeface = Typeface.create(fontFamily, textStyle)
        textPaint?.color = textColor
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        Log.d("happy", "onDraw CircleTextView width:$width, height:$height")
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())

        val textRect = Rect()
        val textPaint = this.textPaint ?: return
        // "1g" spans an ascender and a descender, so its bounds give a full line height; top is
        // negative, measured upward from the baseline.
        textPaint.getTextBounds("1g", 0, 2, textRect)
        val textH = textRect.height().toFloat()
        val topStart = textRect.top.toFloat()
        val rowH = textH * rowInterval

        if (rowH <= 0) {
            Log.w("zodiak", "CircleText onDraw fail because rowHeight <= 0 ($rowH)")
            return
        }

        val parentDimension = height.toFloat()

        val (
            paddingTop,
            paddingBottom,
            paddingLeft,
            paddingRight
        ) = arrayOf<Number>(
            this.paddingTop,
            this.paddingBottom,
            this.paddingLeft,
            this.paddingRight
        )

        val usableVerticalSpace = parentDimension - paddingTop.toFloat() - paddingBottom.toFloat()
        // Example: height 300, padding 10 top and bottom, text 20 px and rowInterval 1.5 give rowH
        // 30 and 280 / 30 = 9, so the loop below tries rows 0 to 9.
        val maxRowCount = usableVerticalSpace.toInt() / rowH.toInt()

        // chord width of the circle at each text row
        val lineStartOffsets = mutableListOf<Float>()
        val radius = parentDimension / 2f
        for (i in 0..maxRowCount) {
            // Above the centre the row's top edge is used, and below it the bottom edge (the extra
            // rowH), so each row takes the narrower chord and the text stays inside the circle;
            // the break keeps asin's argument within -1 to 1.
            var rowCenter = radius - paddingTop.toFloat() - i * rowH

            if (rowCenter < 0) {
                rowCenter -= rowH
                if (rowCenter < -radius) {
                    break
                }
            }

            val a: Float = asin(rowCenter / radius)
            val cos: Float = cos(a)
            // 2·r·cos(asin(y/r)) is the chord length; with r 150 and y 140 it is about 300 × 0.359
            // ≈ 108.
            val dr: Float = radius * 2 * cos
            lineStartOffsets.add(dr)
        }

        val parts: MutableList<Word> =
            text.split(" ").asSequence().map { Word(it, textPaint) }.toMutableList()

        val finalList = mutableListOf<MutableList<Word>>()

        var index = 0
        for (lineWidth in lineStartOffsets) {
            finalList.add(mutableListOf())

            // The first word of a row is always placed, even if it is wider than the row; further
            // words join only while the remaining space is strictly larger than the next word.
            // Rows narrower than 1 px get an empty placeholder so row indexes still match
            // lineStartX. Words left over when the rows run out are not drawn.
            var freeSpace = lineWidth
            if (freeSpace < 1f) {
                finalList[index].add(Word("", this.textPaint!!))
            } else {
                while (true) {
                    val word = parts[0]
                    finalList[index].add(word)
                    freeSpace -= word.width
                    parts.remove(word)

                    if (parts.isNotEmpty()) {
                        if (!(freeSpace > parts[0].width))
                            break
                    } else
                        break
                }
                // all words are placed, the remaining rows stay empty
                if (parts.isEmpty())
                    break
            }

            index++
        }

        val proposedText = finalList.mapIndexed { _, a ->
            var b = ""
            a.forEach {
                if (b.isNotEmpty())
                    b += " "
                b += it.text
            }
            b
        }

        proposedText.mapIndexed{i, a -> i to a }.forEach { (s,k) ->

            val textBounds = Rect()
            textPaint.getTextBounds(k, 0, k.length, textBounds)

            // Baseline = row top + |top| of the glyph box, plus half the extra space (rowH −
            // textH) / 2 to centre the text in its row; with textH 20 and rowInterval 1.5 that
            // extra is 5.
            var measuredTextY: Float = (s * rowH) + abs(topStart) + ((rowH - (rowH / rowInterval)) / 2f)

            var measuredTextX = when(textPaint.textAlign) {
                Paint.Align.LEFT -> lineStartX(s, rowH)
                Paint.Align.CENTER -> { width / 2f }
                Paint.Align.RIGHT -> { width - lineStartX(s, rowH) }
                else -> { 0f }
            }

            canvas.drawText(k, 0, k.length, measuredTextX, measuredTextY, textPaint)
        }
    }

    /**
     * Returns the margin between the view edge and this row's chord, using the same edge choice as
     * onDraw; width 300 and chord 108 give 96.
     */
    fun lineStartX(rowNumber: Int, rowHeight: Float): Float {
        val radius = height / 2f
        var rowCenter = radius - rowNumber * rowHeight - paddingTop

        if (rowCenter < 0)
            rowCenter -= rowHeight

        val a: Float = asin(rowCenter / radius)
        val cos: Float = cos(a)
        val br: Float = radius * 2 * cos
        val dr: Float = (width - br) / 2f
        return dr
    }

    class Word(val text: String, paint: TextPaint) {
        /**
         * Measured with a trailing space, so the packing budget counts the separator.
         */
        val width = paint.measureText("$text ")
    }
}
