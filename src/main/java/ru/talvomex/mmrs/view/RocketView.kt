package ru.talvomex.mmrs.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import ru.talvomex.mmrs.R
import kotlin.math.max
import kotlin.math.min

class RocketView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs) {

    /** Задняя часть ракеты, статичная */
    private val rocketDrawable: BitmapDrawable?
    /** Кадры языка пламени */
    private val frames: MutableList<BitmapDrawable> = ArrayList<BitmapDrawable>()

    /** Кисть для отрисовки ракеты */
    private val framePaint      : Paint = Paint()
    /** Кисть для отрисовки языка пламени, но с учетом прозрачности в заданный промежуток времени */
    private val fadePaint       : Paint = Paint()
    /** Прямоугольная область для отрисовки */
    private val frameBounds     : Rect  = Rect(0, 0, 0, 0)
    /** Параметры отображения языка пламени */
    private val frameMatrix     : Matrix = Matrix();
    /** Время показа по умолчанию для класса в визуальном редакторе, миллисекунд */
    private val previewTime     : Int
    /** Масштаб */
    private var scale         : Float = 1f
    /** Скольжение языка пламени */
    private var slideOffset       : Float = 1f
    /** Время жизни образа при затухании */
    private var fadePercent       : Float = 20f
    /** Режим появления и исчезновения образа */
    private val fadeMode        : Int

    init {
        val attrs = context.obtainStyledAttributes(attrs, R.styleable.RocketView)
        // The rocket may be absent, but both flame frames must resolve to BitmapDrawables, because
        // the non-null casts throw otherwise.
        rocketDrawable = attrs.getDrawable(R.styleable.RocketView_rocket) as BitmapDrawable?

        frames.add(attrs.getDrawable(R.styleable.RocketView_frame_1) as BitmapDrawable)
        frames.add(attrs.getDrawable(R.styleable.RocketView_frame_2) as BitmapDrawable)

        previewTime = attrs.getInt(R.styleable.RocketView_previewTime, -1)

        scale = attrs.getFloat(R.styleable.RocketView_flameScale, 1f)
        slideOffset = attrs.getFloat(R.styleable.RocketView_slideRatio, 1f)
        fadeMode = attrs.getInt(R.styleable.RocketView_fadeMode, 0)
        fadePercent = attrs.getFloat(R.styleable.RocketView_fadePercent, 20f)
        attrs.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        // Проверка изображения ракеты
        val back = if (rocketDrawable != null) rocketDrawable.bitmap else null
        // Without the rocket bitmap nothing is drawn and no next frame is scheduled, so the
        // animation stops.
        if(back == null) return

        // One cycle lasts a second and t is the phase within it. In the layout editor, previewTime
        // fixes the phase.
        val currentTime = if(!isInEditMode) System.currentTimeMillis()%1000 else previewTime%1000L
        var t = currentTime.toDouble()/1000
        // fadePercent is clamped to 0..100 and turned into a fraction, so 20 gives 0.2 of the
        // cycle.
        val p = min(max(fadePercent, 0f), 100f) / 100
        var beginP = 0f
        var endP = 0f

        // Mode 0 fades in and out, 1 fades only in, and 2 fades only out. Any other value keeps
        // full opacity.
        when(fadeMode) {
            0,
            1 -> beginP = p
        }

        when(fadeMode) {
            0,
            2 -> endP   = p
        }

        // Отрисовка фона
        canvas.drawBitmap(back, null, frameBounds.apply { right = width; bottom = height }, framePaint)

        // Кадр языка пламени сменяется каждые 33 мс
        val index = (currentTime / 33 % frames.size).toInt()
        // Frames switch every 33 ms. At 500 ms, 500 / 33 = 15, which gives index 1 of two frames.
        val bmp = frames[index].bitmap


        // Расчет отображения языка пламени
        frameMatrix.apply {
            reset()
            val xyScale = (width.toFloat() / bmp.width) * scale
            val xOffs = (width - bmp.width * xyScale) / 2 // Центрируем ракету
            val yOffs = (getHeight() - bmp.height * xyScale) / 2 // Центрируем ракету

            // The flame slides diagonally: at t 0 it is shifted -offs in x and +offs in y, at 0.5
            // it is centred, and near 1 it is the opposite. A width of 400, scale 0.5 and
            // slideRatio 1.5 give xOffs 100 and offs 300.
            val offs = if(slideOffset <= 1f) xOffs else (slideOffset - 1f) * width + xOffs
            preTranslate((-offs + t * 2 * offs).toFloat() + xOffs, (offs - t * 2 * offs).toFloat() + yOffs)
            // preScale after preTranslate applies the scale first, so the offsets stay in view
            // pixels rather than bitmap pixels.
            preScale(xyScale, xyScale)
        }


        // Расчет прозрачности при появлении кадров и исчезновении
        when {
            // With p 0.2, t 0.1 gives alpha 127, and t 0.9 gives 127 as well.
            t < beginP -> {
                fadePaint.alpha = (t/beginP * 255).toInt()
            }

            t > 1 - endP -> {
                fadePaint.alpha = ((1f -(t))/endP * 255).toInt()
            }

            else -> {
                fadePaint.alpha = 255
            }
        }



        canvas.drawBitmap(bmp, frameMatrix, fadePaint)
        // The next frame is requested on every draw, so the flame keeps animating.
        postInvalidateOnAnimation()
    }

}
