/*
 * Draws a button as a filled circle with a centred icon, a text label below the circle and an
 * optional lock icon in the top-right corner. All styling comes from the ButtonWithBottomLabel XML
 * attributes, which are read once in init into paints and fields. onDraw then works out every
 * position from the current view size on each pass. The disabled flag swaps in the disabled icon
 * and label only when those are set. Public properties have plain setters that do not call
 * invalidate, so a caller that changes them must request a redraw itself.
 */
package ru.talvomex.mmrs.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import kotlin.math.roundToInt
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.cropRectToAspect
import kotlin.math.min

class ButtonWithBottomLabel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs) {

    private val circlePaint: Paint = Paint()
    private val textPaint: TextPaint = TextPaint()
    private val bitmapPaint: Paint = Paint()
    /**
     * Paints and rects are created once and reused on every draw. Each rect is fully rewritten
     * before it is used.
     */
    private val iconRect:  Rect    = Rect()
    private val lockIconRect: Rect = Rect()

    /**
     * Icon half-size as a fraction of the circle radius.
     */
    private var iconScale: Float = 0.5f

    /**
     * Lock icon side as a fraction of the smaller view dimension.
     */
    private var lockIconScale: Float = 0.3f

    var text           : String = ""

    /**
     * textSize, textFontFamily, textStyle and textColor are copied into textPaint only in init, so
     * assigning them later does not change the drawn label.
     */
    var textSize       : Int = 14
    var textFontFamily : String = ""
    var textStyle      : Int = Typeface.NORMAL
    var textColor      : Int = Int.MIN_VALUE

    /**
     * Circle diameter in pixels. Any negative value, including the default -1, makes onDraw derive
     * the diameter from the view size.
     */
    var roundHeight     : Float = -1f

    var disabled        : Boolean = false
    var disabledIconDrawable: BitmapDrawable? = null
    var disabledText    : String? = null

    private val textBounds      = Rect()

    var iconDrawable      : BitmapDrawable? = null
    var lockIconDrawable  : BitmapDrawable? = null

    var textMargin    : Int = 5

    var displayLockIcon   : Boolean = false

    init {
        Log.w("bwbl", "init() context: $context, attrs: $attrs, this: $this")
        circlePaint.isAntiAlias = true
        circlePaint.style = Paint.Style.FILL
        bitmapPaint.isAntiAlias = true
        bitmapPaint.style = Paint.Style.FILL

        if (attrs != null) {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.ButtonWithBottomLabel)

            // The background colour is read as a raw integer, and falls back to Int.MIN_VALUE when
            // the attribute is absent.
            circlePaint.color = attributes.getInteger(R.styleable.ButtonWithBottomLabel_backgroundColor, Int.MIN_VALUE)

            try {
                // as? yields null for any drawable that is not a BitmapDrawable, so other drawable
                // types leave the icon unset. A thrown exception is logged and also leaves the
                // icon null.
                iconDrawable = attributes.getDrawable(R.styleable.ButtonWithBottomLabel_icon) as? BitmapDrawable
            } catch (e: Exception) {
                Log.e("APPTAG", "ButtonWithBottomLabel.init() iconDrawable = attributes.getDrawable(R.styleable.ButtonWithBottomLabel_icon) fail")
            }

            try {
                lockIconDrawable = (attributes.getDrawable(R.styleable.ButtonWithBottomLabel_lockIcon) as? BitmapDrawable)
            } catch (e: Exception) {
                lockIconDrawable = null
            }

            try {
                disabledIconDrawable  = attributes.getDrawable(R.styleable.ButtonWithBottomLabel_iconDisabled) as? BitmapDrawable
            } catch (e: Exception) {
                disabledIconDrawable = null
            }

            disabledText = attributes.getString(R.styleable.ButtonWithBottomLabel_textDisabled)

            disabled     = attributes.getBoolean(R.styleable.ButtonWithBottomLabel_disabled, false)


            displayLockIcon = attributes.getBoolean(R.styleable.ButtonWithBottomLabel_displayLockIcon, false)

            lockIconScale   = attributes.getFloat(R.styleable.ButtonWithBottomLabel_lockIconScale, lockIconScale)

            // Unlike lockIconScale, the fallback here is the literal 0.5 rather than the current
            // field value.
            iconScale   = attributes.getFloat(R.styleable.ButtonWithBottomLabel_iconScale, 0.5f)

            // getDimension converts the rectHeight value to pixels. Without the attribute, the -1
            // sentinel stays.
            roundHeight = attributes.getDimension(R.styleable.ButtonWithBottomLabel_rectHeight, roundHeight)

            text = attributes.getString(R.styleable.ButtonWithBottomLabel_text) ?: text
            textFontFamily = attributes.getString(R.styleable.ButtonWithBottomLabel_textFontFamily) ?: "Arial"
            textSize = attributes.getDimensionPixelSize(R.styleable.ButtonWithBottomLabel_textSize, 14)
            textMargin = attributes.getDimensionPixelSize(R.styleable.ButtonWithBottomLabel_textMargin, 5)
            textStyle = attributes.getInteger(R.styleable.ButtonWithBottomLabel_textStyle, Typeface.NORMAL)
            textColor = attributes.getColor(R.styleable.ButtonWithBottomLabel_textColor, Int.MIN_VALUE)

            // The paint is configured only after every text attribute has been read, and only when
            // attrs is present. recycle must stay after the last attribute read.
            textPaint.isAntiAlias = true
            textPaint.textSize = textSize.toFloat()
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.create(textFontFamily, textStyle)
            textPaint.color = textColor
            attributes.recycle()

            invalidate() // Перерисуем
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2.0f
        // Example: a 100×160 view with no rectHeight gives min(120, 100) = 100, so the circle has
        // centre (50, 50) and radius 50. It sits at the top, leaving the remaining height for the
        // label.
        val roundHeight = if (roundHeight < 0.0f) min(height * 0.75f, width.toFloat()) else roundHeight
        val cy = roundHeight / 2.0f

        canvas.drawCircle(cx, cy, cy, circlePaint)

        // The disabled icon replaces the normal one only when disabled is set and a disabled
        // bitmap exists. Otherwise the normal icon is drawn, even while disabled.
        if (disabled && disabledIconDrawable != null) {
            // With radius 50 and iconScale 0.5, r = 25, so the icon box is (25, 25)–(75, 75)
            // before cropRectToAspect receives the bitmap's width and height.
            val r = cy * iconScale
            iconRect.left   = (cx - r).toInt()
            iconRect.right  = (cx + r).toInt()
            iconRect.top    = (cy - r).toInt()
            iconRect.bottom = (cy + r).toInt()
            cropRectToAspect(iconRect, disabledIconDrawable!!.bitmap.width, disabledIconDrawable!!.bitmap.height)
            canvas.drawBitmap(disabledIconDrawable!!.bitmap, null, iconRect, bitmapPaint)
        } else if (iconDrawable != null) {
            val r = cy * iconScale
            iconRect.left   = (cx - r).toInt()
            iconRect.right  = (cx + r).toInt()
            iconRect.top    = (cy - r).toInt()
            iconRect.bottom = (cy + r).toInt()
            cropRectToAspect(iconRect, iconDrawable!!.bitmap.width, iconDrawable!!.bitmap.height)
            canvas.drawBitmap(iconDrawable!!.bitmap, null, iconRect, bitmapPaint)
        }


        // Заголовок
        val textToDraw = if (disabled && disabledText != null) disabledText else text
        // Only the horizontal extent of the measured bounds is kept. Top and bottom are replaced
        // by the font's ascent-to-descent height, so the baseline does not move with the glyphs in
        // the label.
        textPaint.getTextBounds(textToDraw, 0, textToDraw!!.length, textBounds)
        textBounds.top = 0
        textBounds.bottom = (textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent).roundToInt()
        // The baseline sits one full line height plus textMargin below the circle. For example, a
        // circle of 100, a line height of 17 and a margin of 5 give 122. Align.CENTER centres the
        // text on cx.
        val textBaselineY = roundHeight + textBounds.height() + textMargin
        canvas.drawText(textToDraw, cx, textBaselineY, textPaint)


        // Замок, если надо
        if (displayLockIcon && lockIconDrawable != null) {
            // Example: a 100×160 view with lockIconScale 0.3 gives side 30, centre (85, 15) and
            // box (70, 0)–(100, 30). The box is flush with the top-right corner and does not
            // depend on the circle size.
            val lockIconSide = min(width, height) * lockIconScale
            val r2  = lockIconSide * 0.5f
            val lockCx = width - r2
            val lockCy = r2
            lockIconRect.left   = (lockCx - r2).toInt()
            lockIconRect.right  = (lockCx + r2).toInt()
            lockIconRect.top    = (lockCy - r2).toInt()
            lockIconRect.bottom = (lockCy + r2).toInt()
            cropRectToAspect(lockIconRect, lockIconDrawable!!.bitmap.width, lockIconDrawable!!.bitmap.height)
            canvas.drawBitmap(lockIconDrawable!!.bitmap, null, lockIconRect, bitmapPaint)
        }
    }

}
