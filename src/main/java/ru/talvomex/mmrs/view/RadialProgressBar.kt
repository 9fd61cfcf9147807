/*
 * Draws a ProgressBar as a circular arc with the percentage written in its centre. onMeasure fits
 * a square into the view and derives the stroke width and arc bounds from it. onDraw then uses
 * those bounds to sweep the arc from the top in proportion to progress. The companion
 * updateProgress either sets progress at once or launches an animation coroutine in the hosting
 * activity's lifecycleScope. lastProgress, targetProgress and loadJob are internal so that
 * updateProgress and the animation code share the same state.
 */
package ru.talvomex.mmrs.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.ProgressBar
import app.view.anim.animatedProgress
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import ru.talvomex.mmrs.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Индикатор прогресса с экранной отрисовкой
 */
class RadialProgressBar @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet?
) : ProgressBar(context, attrs) {

    /** Ширина заполнения */
    private var strokeWidth: Float = 28f
    /** Коэффициент изменения ширины заполнения */
    private var strokeDivider: Float = 6f
    /** Угол начала заполнения */
    private val startAngle: Float = 270f
    /** Граница области для отрисовки */
    private val arcBounds: RectF = RectF(0f, 0f, 0f, 0f)
    /** Кисть для отрисовки заполнения */
    private val arcPaint: Paint = Paint()
    /** Кисть для отрисовки текста */
    private val textPaint: TextPaint = TextPaint()
    /** Размер текста */
    private var textSize: Int = 14
    /** Шрифт текста */
    private var textFontFamily: String = ""
    /** Стиль текста */
    private var textStyle: Int = Typeface.NORMAL
    /** Цвет текста */
    private var textColor: Int = Int.MIN_VALUE
    /** Границы для отрисовки текста */
    private val textBounds = Rect()
    /** Формат текста */
    var format = "%1.0f"
    /** Последнее значение */
    internal var lastProgress = progress.toDouble()
    /** Задание для запуска анимации прогресса */
    internal var loadJob: Job? = null
    /** Целевое значение */
    internal var targetProgress = lastProgress

    /**
     * Stroke settings are applied before any attributes are read, so a view without attrs still
     * draws a round-capped 28 px arc.
     */
    init {
        arcPaint.isAntiAlias = true
        arcPaint.style = Paint.Style.STROKE
        arcPaint.strokeWidth = strokeWidth
        arcPaint.strokeCap = Paint.Cap.ROUND

        // Removing the progress drawable leaves the arc and text drawn in onDraw as the only
        // visible indicator.
        progressDrawable = null

        context?.let {
            if (attrs != null) {
                val atr = it.obtainStyledAttributes(attrs, R.styleable.RadialProgressBar)
                // Without fillerColor, the arc uses the app's colorPrimaryDark.
                arcPaint.color = atr.getInteger(R.styleable.RadialProgressBar_fillerColor, ContextCompat.getColor(it, R.color.colorPrimaryDark))
                // The fillerWidth attribute is used as an index into the Paint.Cap values BUTT,
                // ROUND and SQUARE. For example, 2 selects SQUARE, and any index outside 0..2
                // falls back to ROUND. It sets the stroke cap, not the width.
                val fillerWidth: Any = Paint.Cap.values().getOrNull(atr.getInteger(R.styleable.RadialProgressBar_fillerWidth, Paint.Cap.ROUND.ordinal)) ?: Paint.Cap.ROUND
                arcPaint.strokeCap = if (fillerWidth is Paint.Cap) fillerWidth else (Paint.Cap.ROUND)

                textSize = atr.getDimensionPixelSize(R.styleable.RadialProgressBar_textSize, 14)
                textFontFamily = atr.getString(R.styleable.RadialProgressBar_textFontFamily) ?: "Arial"
                textStyle = atr.getInteger(R.styleable.RadialProgressBar_textStyle, Typeface.NORMAL)
                textColor = atr.getInteger(R.styleable.RadialProgressBar_textColor, Int.MIN_VALUE)
                // strokeDivider is the ratio of diameter to stroke width that onMeasure applies.
                strokeDivider = atr.getFloat(R.styleable.RadialProgressBar_fillerDivider, 6.0f)

                textPaint.isAntiAlias = true
                textPaint.textSize = textSize.toFloat()
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = Typeface.create(textFontFamily, textStyle)
                textPaint.color = textColor
                atr.recycle()
            }

        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // ProgressBar's min exists only from API 26. On older devices the range starts at 0.
        val rangeStart = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) min.toFloat() else 0f
        // Progress is clamped to the range and normalised. For example, min 0, max 200 and
        // progress 50 give 0.25, a 90° sweep and the label 25%. Progress above max gives 1, a full
        // circle.
        val ratio = (maxOf(rangeStart, minOf(max.toFloat(), progress.toFloat())) - rangeStart) / (max - rangeStart)

        // Окружность
        canvas.drawArc(arcBounds, startAngle, ratio * 360f, false, arcPaint)

        // Текст посередине с процентами, например 85%
        val text = String.format(format, ratio * 100.0) + "%"

        // Shifting the baseline down by half the glyph height places the text roughly at the
        // vertical centre of the arc.
        textPaint.getTextBounds(text, 0, text.length, textBounds)
        canvas.drawText(text, arcBounds.centerX(), arcBounds.centerY() + textBounds.height() / 2, textPaint)
    }

    /**
     * The arc uses the largest centred square. For example, a 300×200 view with strokeDivider 6
     * gives diameter 200, offset (50, 0), stroke 33.3 and bounds (66.7, 16.7)–(233.3, 183.3).
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var diameter = measuredWidth

        if (diameter > measuredHeight)
            diameter = measuredHeight

        // At zero size, the previous bounds and stroke width are kept.
        if (diameter != 0) {
            val bX = (measuredWidth - diameter)/ 2
            val bY = (measuredHeight - diameter)/ 2

            strokeWidth = diameter.toFloat()/strokeDivider
            arcPaint.strokeWidth = strokeWidth


            // Insetting by half the stroke keeps the whole stroke inside the square, because a
            // stroke is centred on its path.
            val delta = strokeWidth / 2

            arcBounds.left = bX + delta
            arcBounds.top  = bY + delta
            arcBounds.right = bX + diameter - delta
            arcBounds.bottom = bY + diameter - delta
        }
    }

    /**
     * JvmStatic and JvmOverloads let Java callers call updateProgress(rpb, target) directly on the
     * class.
     */
    companion object {

        /**
         * Обновить значение
         * @param target целевое значение
         * @param immediately истина, чтобы немедленно изменить значение, ложь, чтобы запустить анимацию смены значений
         */
        @JvmOverloads
        @JvmStatic
        fun updateProgress(rpb: RadialProgressBar, target: Double, immediately: Boolean = false) {
            if (immediately) {

                // Any running animation is cancelled first, so it cannot overwrite the value set
                // here.
                rpb.loadJob?.cancel()

                rpb.loadJob = null
                rpb.targetProgress = target
                rpb.lastProgress = target

                // progress is an Int, so the fraction is dropped: 42.9 becomes 42.
                rpb.progress = target.toInt()
            } else {

                // A running animation job is not restarted; only targetProgress changes.
                rpb.targetProgress = target

                // A new job starts only when none exists, or the previous one is cancelled,
                // completed or no longer active.
                if (rpb.loadJob == null || rpb.loadJob?.isCancelled == true || rpb.loadJob?.isCompleted == true || rpb.loadJob?.isActive == false) {
                    // If the context is not an AppCompatActivity, no job starts and loadJob becomes null, so the
                    // shown progress stays as it was.
                    rpb.loadJob = (rpb.context as? AppCompatActivity)?.let {
                        it.lifecycleScope.launch { rpb.animatedProgress(this, 0.1) }
                    }
                }
            }
        }
    }

}
