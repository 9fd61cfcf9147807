/*
 * Draws a one-row media control strip (play/pause button on the left, then a progress slider, a
 * time label and an optional fullscreen button on the right) and turns touches on it into
 * callbacks. The constructor loads colours, sizes and flags from styled attributes into Paint
 * objects. onDraw, the three hit tests and the drag handler each recompute the same layout from
 * width, height, aspectRatio and sliderSpacingFactor. onDraw also measures the label into
 * textRect, which the slider hit test and the drag scale read afterwards. Touch-down sets pressed
 * flags, moves change progress, release fires at most one click, and then all gesture state is
 * cleared.
 */
package app.view.anim

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import app.activation.ResourceIds

open class PlaybackControlView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Called on a completed play/pause tap with the current paused value; its return value becomes
     * the new paused state.
     */
    var handlerOnClickPlayPauseBt: Function2<in View, in Boolean, Boolean>? = null
    /**
     * Called by toggleFullscreen with the current fullscreen state; its return value becomes the
     * new inFullscreen.
     */
    var handlerOnClickFullscreenBt: Function2<in View, in Boolean, Boolean>? = null
    /**
     * Called on each drag move with the progress already clamped to 0..1.
     */
    var handlerOnSeek: Function2<in View, in Float, Unit>? = null
    var handlerOnAspectRatioChanged: Function2<in View, in Float, Unit>? = null

    /**
     * X of the touch-down on the slider, and the progress at the first move. Together they form
     * the drag origin and are reset to null on release, so each move is measured from where the
     * drag began rather than from the previous move.
     */
    private var dragStartX: Float? = null
    private var dragStartProgress: Float? = null

    /**
     * Multiplied by half the short side to give the margin before the play/pause button and after
     * the fullscreen button. At 1.0 each margin in a landscape strip is half the view height.
     */
    private var aspectRatio:     Float   = 1.0F
    var cornerRadiusFactor:      Float   = 1.0F
        private set
    /**
     * Gap between controls as a fraction of the layout unit; with unit 40 and factor 0.3 the gap
     * is 12 px.
     */
    private var sliderSpacingFactor: Float = 0.3F
    /**
     * Thumb position from 0 (start) to 1 (end). Drags clamp it to that range; direct assignment
     * does not.
     */
    var progress:                Float   = 0.5F
    var inFullscreen:    Boolean = false
        private set
    /**
     * These pressed flags are set on touch-down inside a control. They dim a pressed button to
     * alpha 40 or show the slider highlight, and they decide which click may fire on release.
     */
    var sliderIsDown:            Boolean = false
    var fullscreenBtIsDown:      Boolean = false
    var playPauseBtIsDown:       Boolean = false
    /**
     * True draws the play triangle, false draws the pause bars.
     */
    internal var paused:         Boolean = false
    /**
     * Time label. It is measured against the five-character template "00:00", so longer text
     * cannot be measured.
     */
    var text:                    String  = "00:00"
    var needFullScreenButton:    Boolean = true
    var autoPlay:                Boolean = false
    var completeBehaviour:       Int     = 0
    var errorBehaviour:          Int     = 0
    var backgroundBitmap:        Bitmap? = null
    var foregroundColor:         Int     = Color.WHITE
    var backColor:               Int     = Color.BLACK
    var backTintColor:           Int     = 0x1A000000
    var foregroundPaint:         Paint   = Paint()
    /**
     * Shared by both background layers; drawBackground sets its colour before drawing each layer.
     */
    var backgroundPaint:         Paint   = Paint()
    var playpausePaint:          Paint   = Paint()
    var sliderTrackPaint:        Paint   = Paint()
    var sliderFillPaint:         Paint   = Paint()
    var sliderThumbPaint:        Paint   = Paint()
    var sliderHighlightPaint:    Paint   = Paint()
    var fullscreenBtPaint:       Paint   = Paint()
    /**
     * Bounds of the label from the latest onDraw. It is empty until the first draw, so before then
     * the slider hit area and the drag scale assume a zero-width label.
     */
    var textRect:                Rect    = Rect()
    var blurEnabled:             Boolean = true
    var playPauseScale:          Float   = 1.0F
    var fontTextSize:            Float   = 10.0F
    /**
     * Reused for the pause bars so onDraw does not allocate a RectF for them on every frame.
     */
    private val drawRect:        RectF   = RectF()


    /**
     * Reads the attributes and configures every Paint. Without a Context or attribute array, the
     * paints keep their default settings.
     */
    init {
        val metrics = resources.displayMetrics
        val density = metrics.density

        val root = context ?: null
        if (root != null) {
            // The numeric indices below are positions in ResourceIds.attrIdsI and
            // must follow that array's order.
            val cfg = root.obtainStyledAttributes(attrs, ResourceIds.attrIdsI)
            if (cfg != null) {
                // Each TypedArray getter is passed the current field value as its fallback, so an
                // absent attribute keeps the default declared above.
                this.aspectRatio             = cfg.getFloat  (14, this.aspectRatio)
                this.sliderSpacingFactor     = cfg.getFloat  (15, this.sliderSpacingFactor)
                this.cornerRadiusFactor      = cfg.getFloat  ( 5, this.cornerRadiusFactor)
                this.backColor               = cfg.getColor  ( 1, this.backColor)
                this.backTintColor           = cfg.getColor  ( 2, this.backTintColor)
                this.foregroundColor         = cfg.getColor  ( 8, this.foregroundColor)

                // default colors keep the RGB part and replace the alpha
                val opaqueBackColor = (this.backColor and 0xFFFFFF) + 0xFF000000.toInt()
                val fillColor       = this.foregroundColor
                // Masking keeps only the RGB bits, so adding an alpha byte cannot carry. White
                // gives 0x40FFFFFF here (the highlight default) and 0xC0FFFFFF below (the
                // filled-track default); the track default above is the back colour with alpha
                // 0xFF.
                val opaqueFillColor = (fillColor and 0xFFFFFF)    + 0x40000000
                val fillTintColor   = (fillColor and 0xFFFFFF)    + 0xC0000000.toInt()

                // Index 9 colours the drag highlight circle and index 7 the filled part of the
                // track; index 18 is the unfilled track and index 17 the thumb.
                val sliderFillColor = cfg.getColor  ( 9, opaqueFillColor)
                val sliderFillTintColor = cfg.getColor  ( 7, fillTintColor)
                val sliderColor = cfg.getColor  (18, opaqueBackColor)
                val sliderThumbColor = cfg.getColor  (17, fillColor)

                this.autoPlay                = cfg.getBoolean( 0, this.autoPlay)
                this.inFullscreen            = cfg.getBoolean(10, this.inFullscreen)
                this.paused                  = cfg.getBoolean(12, this.paused)
                this.completeBehaviour       = cfg.getInt    ( 4, this.completeBehaviour)
                this.errorBehaviour          = cfg.getInt    ( 6, this.errorBehaviour)
                this.needFullScreenButton    = cfg.getBoolean(11, this.needFullScreenButton)
                this.blurEnabled             = cfg.getBoolean( 3, this.blurEnabled)
                this.playPauseScale          = cfg.getFloat  (13, this.playPauseScale)
                this.fontTextSize            = cfg.getFloat  (16, this.fontTextSize)

                val fgFillPaint = this.foregroundPaint
                fgFillPaint.color    = fillColor
                // Attribute sizes are in dp and are multiplied by density to get pixels; at
                // density 2, a fontTextSize of 10 gives 20 px text.
                fgFillPaint.textSize = this.fontTextSize * density
                fgFillPaint.textAlign = Paint.Align.CENTER
                fgFillPaint.style     = Paint.Style.FILL
                fgFillPaint.isAntiAlias = true

                val ppPaint = this.playpausePaint
                ppPaint.color      = fillColor
                ppPaint.textSize   = 10.0F * density
                ppPaint.textAlign  = Paint.Align.CENTER
                ppPaint.style      = Paint.Style.FILL
                ppPaint.strokeJoin = Paint.Join.ROUND
                ppPaint.isAntiAlias = true

                val bgTextPaint = this.backgroundPaint
                bgTextPaint.color     = this.backColor
                bgTextPaint.textSize  = 8.0F * density
                bgTextPaint.textAlign = Paint.Align.CENTER
                bgTextPaint.isAntiAlias = true

                val sliderPaint = this.sliderTrackPaint
                sliderPaint.color      = sliderColor
                sliderPaint.strokeWidth = 3.0F * density
                sliderPaint.strokeJoin  = Paint.Join.ROUND
                sliderPaint.strokeCap   = Paint.Cap.ROUND
                sliderPaint.style       = Paint.Style.STROKE
                sliderPaint.isAntiAlias = true

                val sliderFillStroke = this.sliderFillPaint
                sliderFillStroke.color       = sliderFillTintColor
                sliderFillStroke.strokeWidth = 3.0F * density
                sliderFillStroke.strokeJoin  = Paint.Join.ROUND
                sliderFillStroke.strokeCap   = Paint.Cap.ROUND
                sliderFillStroke.style       = Paint.Style.STROKE
                sliderFillStroke.isAntiAlias = true

                val thumb = this.sliderThumbPaint
                thumb.color      = sliderThumbColor
                thumb.style      = Paint.Style.FILL
                thumb.isAntiAlias = true

                val highlight = this.sliderHighlightPaint
                highlight.color      = sliderFillColor
                highlight.style      = Paint.Style.FILL
                highlight.isAntiAlias = true

                val fsBtPaint = this.fullscreenBtPaint
                fsBtPaint.color      = fillColor
                fsBtPaint.strokeWidth = 1.0F * density
                fsBtPaint.strokeJoin = Paint.Join.ROUND
                fsBtPaint.strokeCap  = Paint.Cap.ROUND
                fsBtPaint.style      = Paint.Style.STROKE
                fsBtPaint.isAntiAlias = true

                // Recycled only after the last read, since the TypedArray cannot be read
                // afterwards.
                cfg.recycle()
            }
        }
    }

    /**
     * Leaves the decision to the fullscreen handler; with no handler the state stays as it is.
     * This method does not invalidate, so any caller other than onTouchEvent must request a redraw
     * itself.
     */
    fun toggleFullscreen() {
        val isFullscreen = this.inFullscreen
        val toggleFn = this.handlerOnClickFullscreenBt
        var newFullscreen: Boolean
        if (toggleFn != null) {
            newFullscreen = toggleFn.invoke(this, isFullscreen)
        } else {
            newFullscreen = isFullscreen
        }
        this.inFullscreen = newFullscreen
    }

    /**
     * Paints two rounded rectangles over the whole view: first backColor, then backTintColor on
     * top, so the tint's alpha blends onto the base. It is the only drawing step subclasses can
     * override, and onDraw calls it first.
     */
    open fun drawBackground(canvas: Canvas?) {
        val parentW = this.width.toFloat()
        val parentH = this.height.toFloat()
        val half = Math.min(parentW, parentH) / 2.0F
        val side  = half + half
        // The layout unit is the short side, capped at a fifth of the width left over after it.
        // For a 400×40 view: half 20, side 40, unit min(40, 72) = 40, corner 20.
        val unit  = Math.min(side, (parentW - side) * 0.2F)
        val corner = unit * 0.5F

        val bgPaint = this.backgroundPaint
        bgPaint.color = this.backColor
        // The radius is half the unit scaled by cornerRadiusFactor, which is 20 px in the example
        // above at factor 1.
        val cornerRadius = corner * this.cornerRadiusFactor
        if (canvas != null) {
            canvas.drawRoundRect(RectF(0.0F, 0.0F, parentW, parentH), cornerRadius, cornerRadius, bgPaint)
        }
        bgPaint.color = this.backTintColor
        if (canvas != null) {
            canvas.drawRoundRect(RectF(0.0F, 0.0F, parentW, parentH), cornerRadius, cornerRadius, bgPaint)
        }
    }

    /**
     * A square of side unit, centred at half height and ending aspectRatio × half from the right
     * edge. In the 400×40 example it spans x 340..380, which is where onDraw centres the icon.
     */
    fun hitFullscreenButton(x: Float, y: Float): Boolean {
        val parentW = this.width.toFloat()
        val parentH = this.height.toFloat()
        val half = Math.min(parentW, parentH) / 2.0F
        val side = half + half
        val unit = Math.min(side, (parentW - side) * 0.2F)
        val corner = unit * 0.5F

        val centerX = parentW - this.aspectRatio * half - corner
        val rect = RectF(centerX - corner, half - corner, centerX + corner, half + corner)
        return rect.contains(x, y)
    }

    /**
     * A square of side unit, starting aspectRatio × half from the left edge; in the 400×40 example
     * it covers x 20..60 and y 0..40.
     */
    fun hitPlayPauseButton(x: Float, y: Float): Boolean {
        val parentW = this.width.toFloat()
        val parentH = this.height.toFloat()
        val half = Math.min(parentW, parentH) / 2.0F
        val side = half + half
        val unit = Math.min(side, (parentW - side) * 0.2F)

        val centerX = this.aspectRatio * half + unit * 0.5F
        val corner  = unit * 0.5F
        val rect = RectF(centerX - corner, half - corner, centerX + corner, half + corner)
        return rect.contains(x, y)
    }

    /**
     * A rectangle between the play/pause span and the label, covering y from 0 to twice half. It
     * reads textRect as measured by the last draw.
     */
    fun hitSlider(x: Float, y: Float): Boolean {
        val parentW = this.width.toFloat()
        val parentH = this.height.toFloat()
        val half = Math.min(parentW, parentH) / 2.0F
        val side = half + half
        val unit = Math.min(side, (parentW - side) * 0.2F)
        val spacing = this.sliderSpacingFactor
        val textW = this.textRect.width().toFloat()

        // Each button takes one unit plus a gap: 40 + 12 = 52. With a 30 px label the track is 400
        // − 40 − 52 − 52 − 42 = 214 px, so the hit area spans x 72..286.
        val extraSpace = unit + unit * spacing
        val trackLength = parentW - side * this.aspectRatio - extraSpace -
            (if (this.needFullScreenButton) extraSpace else 0.0F) -
            (textW + unit * spacing)

        val halfLen = trackLength * 0.5F
        val centerX = this.aspectRatio * half + extraSpace + halfLen
        val startX  = centerX - halfLen
        val endX    = centerX + halfLen
        val rect = RectF(startX, half - half, endX, half + half)
        return rect.contains(x, y)
    }

    /**
     * Draw order is background, play/pause, label, slider and then the fullscreen icon, with each
     * layer drawn over the earlier ones.
     */
    final override fun onDraw(canvas: Canvas) {
        val spacing = this.sliderSpacingFactor
        super.onDraw(canvas)
        drawBackground(canvas)

        val parentW = this.width.toFloat()
        val parentH = this.height.toFloat()
        val half = Math.min(parentW, parentH) / 2.0F
        val side = half + half
        val unit = Math.min(side, (parentW - side) * 0.2F)
        val pivotX = half * this.aspectRatio
        val centerX = unit * 0.5F + pivotX
        // The icon's half-size is a fifth of the unit scaled by playPauseScale, which is 8 px for
        // unit 40.
        val corner = unit * 0.2F * this.playPauseScale
        val paint = this.playpausePaint

        // A pressed button draws at alpha 40. The alpha stays on the paint until the next frame
        // sets it again.
        paint.alpha = if (this.playPauseBtIsDown) 40 else 255
        if (this.paused) {
            // play triangle
            val halfStroke = corner * 0.5F * 0.5F
            // The style is set on every frame because the two branches need different styles from
            // the same paint.
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = halfStroke * 2.0F

            val halfCorner = 1.2F * corner
            val path = Path()
            // Vertices are pulled in by half the stroke width so the stroked outline stays near
            // the icon box. With corner 8 and stroke 4, the triangle runs from centerX − 6 to
            // centerX + 6 and ±7.6 vertically.
            val leftBase = centerX - corner + halfStroke
            val topBase  = half - halfCorner + halfStroke
            path.moveTo(leftBase, topBase)
            val rightTip = centerX + corner - halfStroke
            path.lineTo(rightTip, half)
            val bottomBase = half + halfCorner - halfStroke
            path.lineTo(leftBase, bottomBase)
            path.close()
            canvas.drawPath(path, paint)
        } else {
            // pause bars
            paint.style = Paint.Style.FILL
            val rect = this.drawRect
            rect.left   = centerX - corner
            rect.top    = half - corner
            // Two bars run from ±corner to ±corner/3 around centerX. With corner 8 they cover
            // −8..−2.67 and 2.67..8, each 16 px tall.
            val gap = 0.3333F * corner
            rect.right  = centerX - gap
            rect.bottom = half + corner
            val cornerRadius = 0.1F * corner
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

            rect.left  = gap + centerX
            rect.right = centerX + corner
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        }

        val fgPaint = this.foregroundPaint
        var textMeasured = true
        // getTextBounds takes the template's first text.length characters, so the measured width
        // does not change as the digits change. Text longer than five characters throws; the
        // exception is logged, the label is skipped this frame and textRect keeps its previous
        // bounds.
        try {
            // bounds of the "00:00" template, taken over the current text length
            fgPaint.getTextBounds("00:00", 0, this.text.length, this.textRect)
        } catch (e: Exception) {
            Log.e("CameraAR-vpcv", e.stackTraceToString())
            textMeasured = false
        }
        if (textMeasured) {
            val textHalf = Math.min(this.width.toFloat(), this.height.toFloat()) / 2.0F
            val textSide = textHalf + textHalf
            val textUnit = Math.min(textSide, (this.width.toFloat() - textSide) * 0.2F)

            val one = 1
            // Without the fullscreen button the label is inset by cornerRadiusFactor × half × (1 −
            // aspectRatio), which is 0 at aspectRatio 1. With the button, one unit is left for it.
            val rightInset = if (!this.needFullScreenButton) {
                this.cornerRadiusFactor * textHalf * (one - this.aspectRatio)
            } else {
                textUnit
            }
            val textGap = textUnit * spacing
            // textX is the label's centre, because foregroundPaint is centre-aligned. Example for
            // 400×40, spacing 0.3, a 30 px label and the fullscreen button shown: 400 − 20 − 12 −
            // 40 − 15 = 313.
            val textX = this.width.toFloat() - textHalf * this.aspectRatio - textGap - rightInset -
                this.textRect.width() * 0.5F
            // The baseline sits half the measured text height below the view's middle, which
            // roughly centres the glyphs vertically.
            val textY = this.textRect.height() * 0.5F + textHalf

            canvas.drawText(this.text, textX, textY, fgPaint)
        }

        val sliderHalf = Math.min(this.width.toFloat(), this.height.toFloat()) / 2.0F
        val sliderSide = sliderHalf + sliderHalf
        val sliderUnit = Math.min(sliderSide, (this.width.toFloat() - sliderSide) * 0.2F)
        // The highlight radius is half the unit and the thumb radius half of that: 20 and 10 for
        // unit 40.
        val highlightRadius = sliderUnit * 0.5F
        val thumbRadius = highlightRadius * 0.5F
        val sliderTextW = this.textRect.width().toFloat()
        val sliderGap = spacing * sliderUnit
        val freeWidth = this.width.toFloat() - sliderSide * this.aspectRatio
        val buttonSpan = sliderUnit + sliderGap
        // Like hitSlider's track, but it also subtracts the highlight radius minus the thumb
        // radius. Without the fullscreen button it subtracts (1 − aspectRatio) × half instead of
        // nothing. Example for 400×40 with a 30 px label: (360 − 52 − 52 − 42 − 10) / 2 = 102.
        val trackHalf = (freeWidth - buttonSpan -
            (if (this.needFullScreenButton) buttonSpan else (1 - this.aspectRatio) * sliderHalf) -
            (sliderTextW + sliderGap) - (highlightRadius - thumbRadius)) * 0.5F
        val trackCenterX = sliderHalf * this.aspectRatio + buttonSpan + trackHalf
        // Both ends are pulled in by the thumb radius so the thumb stays inside the track: 82..266
        // in the example.
        val trackStartX = trackCenterX - trackHalf + thumbRadius
        val trackStopX = trackCenterX + trackHalf - thumbRadius
        // Linear interpolation: progress 0.5 puts the thumb at 82 + 184 × 0.5 = 174.
        val sliderX = (trackStopX - trackStartX) * this.progress + trackStartX

        // The unfilled part runs from the thumb to the end and the filled part from the start to
        // the thumb. The thumb circle is drawn last so it covers both.
        canvas.drawLine(sliderX, sliderHalf, trackStopX, sliderHalf, this.sliderTrackPaint)
        canvas.drawLine(trackStartX, sliderHalf, sliderX, sliderHalf, this.sliderFillPaint)
        if (this.sliderIsDown) {
            canvas.drawCircle(sliderX, sliderHalf, highlightRadius, this.sliderHighlightPaint)
        }
        canvas.drawCircle(sliderX, sliderHalf, thumbRadius, this.sliderThumbPaint)

        // Without the fullscreen button, nothing more is drawn.
        val fsFlag = this.needFullScreenButton
        if (!fsFlag) {
            return
        }

        // fullscreen button, drawn on a 24-step grid
        val h5 = Math.min(this.width.toFloat(), this.height.toFloat()) / 2.0F
        val s5 = h5 + h5
        val u5 = Math.min(s5, (this.width.toFloat() - s5) * 0.2F)
        // The same centre as hitFullscreenButton, which is 360 in the 400×40 example.
        val fsX = this.width.toFloat() - this.aspectRatio * h5
        val fsCorner = u5 * 0.5F
        val fsCenterX = fsX - fsCorner
        val fsIconScale = 0.35F
        // The icon box extends 0.35 of the half-unit each way, here 7 px, so it spans x 353..367
        // and y 13..27.
        val fsMin = fsCorner * fsIconScale
        val fsX0 = fsCenterX - fsMin
        val fsY0 = h5 - fsMin
        val fsX1 = fsCenterX + fsMin
        val fsY1 = h5 + fsMin
        // The grid step is one 24th of the box side. Lines meet arcs at 1.5, 5.5, 18.5 and 22.5
        // steps, and every arc has a radius of 1.5 steps.
        val fsStep = fsMin * 2.0F / 24.0F
        val fsStep15 = fsStep * 1.5F
        val fsY1pt = fsY0 + fsStep15
        val fsStep55 = 5.5F * fsStep
        val fsY5pt = fsY0 + fsStep55
        val fsStep185 = 18.5F * fsStep
        val fsY18pt = fsY0 + fsStep185
        val fsStep225 = fsStep * 22.5F
        val fsY22pt = fsY0 + fsStep225
        val fsX1pt = fsX0 + fsStep15
        val fsX5pt = fsX0 + fsStep55
        val fsX18pt = fsX0 + fsStep185
        val fsX22pt = fsX0 + fsStep225

        val fsPaint = this.fullscreenBtPaint
        // Dims the icon while it is pressed, as with play/pause.
        fsPaint.alpha = if (this.fullscreenBtIsDown) 40 else 255

        // inFullscreen selects the icon: brackets bent inward around the middle of the box when in
        // fullscreen, and outward brackets at the box corners otherwise.
        if (this.inFullscreen) {
            // corners pointing inwards: leave fullscreen
            val fsInnerX = fsX5pt - fsStep15
            canvas.drawLine(fsX0, fsY5pt, fsInnerX, fsY5pt, fsPaint)

            val fsArcSize = 2.0F * fsStep15
            val fsArcLeft = fsX5pt - fsArcSize
            val fsArcTop = fsY5pt - fsArcSize
            // With useCenter false, drawArc draws only the curve. A negative sweep runs
            // anticlockwise from the start angle, joining each horizontal segment to its vertical
            // one.
            canvas.drawArc(RectF(fsArcLeft, fsArcTop, fsX5pt, fsY5pt), 90.0F, -90.0F, false, fsPaint)

            canvas.drawLine(fsX5pt, fsY5pt - fsStep15, fsX5pt, fsY0, fsPaint)
            canvas.drawLine(fsX18pt, fsY0, fsX18pt, fsY5pt - fsStep15, fsPaint)

            val fsArcRight = fsX18pt + fsArcSize
            canvas.drawArc(RectF(fsX18pt, fsArcTop, fsArcRight, fsY5pt), 180.0F, -90.0F, false, fsPaint)

            canvas.drawLine(fsX18pt + fsStep15, fsY5pt, fsX1, fsY5pt, fsPaint)
            canvas.drawLine(fsX1, fsY18pt, fsX18pt + fsStep15, fsY18pt, fsPaint)

            val fsArcBottom = fsArcSize + fsY18pt
            canvas.drawArc(RectF(fsX18pt, fsY18pt, fsArcRight, fsArcBottom), 270.0F, -90.0F, false, fsPaint)

            val fsLowerY = fsStep15 + fsY18pt
            canvas.drawLine(fsX18pt, fsLowerY, fsX18pt, fsY1, fsPaint)
            canvas.drawLine(fsX5pt, fsY1, fsX5pt, fsLowerY, fsPaint)

            canvas.drawArc(RectF(fsArcLeft, fsY18pt, fsX5pt, fsArcBottom), 0.0F, -90.0F, false, fsPaint)

            canvas.drawLine(fsInnerX, fsY18pt, fsX0, fsY18pt, fsPaint)
        } else {
            // corners pointing outwards: enter fullscreen
            canvas.drawLine(fsX0, fsY5pt, fsX0, fsY1pt, fsPaint)

            val fsArcSize = 2.0F * fsStep15
            val fsArcRight = fsX0 + fsArcSize
            val fsArcBottom = fsArcSize + fsY0
            // Each outward corner is a quarter arc whose 3-step oval sits in a box corner, joining
            // edge lines that stop 1.5 steps short of that corner.
            canvas.drawArc(RectF(fsX0, fsY0, fsArcRight, fsArcBottom), 180.0F, 90.0F, false, fsPaint)

            canvas.drawLine(fsX1pt, fsY0, fsX5pt, fsY0, fsPaint)
            canvas.drawLine(fsX18pt, fsY0, fsX22pt, fsY0, fsPaint)

            val fsArcLeft = fsX22pt - fsStep15
            canvas.drawArc(RectF(fsArcLeft, fsY0, fsX1, fsArcBottom), 270.0F, 90.0F, false, fsPaint)

            canvas.drawLine(fsX1, fsY1pt, fsX1, fsY5pt, fsPaint)
            canvas.drawLine(fsX1, fsY18pt, fsX1, fsY22pt, fsPaint)

            val fsArcTop = fsY22pt - fsStep15
            canvas.drawArc(RectF(fsArcLeft, fsArcTop, fsX1, fsY1), 0.0F, 90.0F, false, fsPaint)

            canvas.drawLine(fsX22pt, fsY1, fsX18pt, fsY1, fsPaint)
            canvas.drawLine(fsX5pt, fsY1, fsX1pt, fsY1, fsPaint)

            canvas.drawArc(RectF(fsX0, fsArcTop, fsArcRight, fsY1), 90.0F, 90.0F, false, fsPaint)

            canvas.drawLine(fsX0, fsY22pt, fsX0, fsY18pt, fsPaint)
        }
    }

    /**
     * Every non-null event is consumed with true, so this view receives the rest of the gesture
     * even when no control was hit.
     */
    final override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Each control is tested separately, and every one that contains the point is
                // marked as pressed. Progress does not jump to the touch point; only a later move
                // changes it.
                if (this.hitSlider(event.x, event.y)) {
                    this.dragStartX = event.x
                    this.sliderIsDown = true
                    this.invalidate()
                }
                if (this.hitFullscreenButton(event.x, event.y)) {
                    this.fullscreenBtIsDown = true
                    this.invalidate()
                }
                if (this.hitPlayPauseButton(event.x, event.y)) {
                    this.playPauseBtIsDown = true
                    this.invalidate()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (this.sliderIsDown) {
                    // The first move stores the current progress as the drag origin and later
                    // moves reuse it, so progress = origin + total dx / track length.
                    val dragStartV = this.dragStartProgress
                    val dragProgress = if (dragStartV != null) dragStartV else this.progress
                    this.dragStartProgress = dragProgress

                    val dragXV = this.dragStartX
                    // If no start X was recorded, the current X is used and this move has dx 0.
                    val dragX = if (dragXV != null) dragXV else event.x
                    val dx = event.x - dragX
                    this.dragStartX = dragX

                    val minSide = Math.min(this.width.toFloat(), this.height.toFloat()) / 2.0F
                    val maxSide = minSide + minSide
                    val baseSize = Math.min(maxSide, (this.width.toFloat() - maxSide) * 0.2F)
                    val textW = this.textRect.width().toFloat()

                    val gap = this.sliderSpacingFactor * baseSize
                    val aspectPart = maxSide * this.aspectRatio
                    val buttonSpan = baseSize + gap
                    // The same track length as hitSlider: 214 px in the 400×40 example, so a 107
                    // px drag moves progress by 0.5, while the drawn span between the thumb limits
                    // is 184 px there.
                    val sideSpan = this.width.toFloat() - aspectPart - buttonSpan -
                        (if (!this.needFullScreenButton) 0.0F else buttonSpan) - (textW + gap)

                    val progressDelta = (1.0F / sideSpan) * dx
                    // Progress is clamped to 0..1, then redrawn and reported to the seek handler
                    // on every move, not only on release.
                    this.progress = Math.min(Math.max(progressDelta + dragProgress, 0.0F), 1.0F)
                    this.invalidate()
                    val seekCb = this.handlerOnSeek
                    if (seekCb != null) {
                        seekCb.invoke(this, this.progress)
                    }
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                // At most one action runs per release, checked in this order: slider, fullscreen,
                // play/pause. A button fires only if it was pressed and the release is still
                // inside it. CANCEL and POINTER_UP are handled the same way as UP.
                try {
                    // a release on the slider ends the drag without clicking a button
                    val canHit = this.sliderIsDown && this.hitSlider(event.x, event.y)
                    if (!canHit) {
                        val canHit1 = this.fullscreenBtIsDown &&
                                this.hitFullscreenButton(event.x, event.y)
                        if (canHit1) {
                            this.toggleFullscreen()
                        } else {
                            val canHit2 = this.playPauseBtIsDown &&
                                    this.hitPlayPauseButton(event.x, event.y)
                            if (canHit2) {
                                val p = this.handlerOnClickPlayPauseBt
                                // The handler returns the new paused state; without a handler the
                                // state is unchanged.
                                val p4 = if (p != null) p.invoke(this, this.paused) else this.paused
                                this.paused = p4
                            }
                        }
                    }
                } finally {
                    // Runs even if a handler throws, so no pressed flag or drag origin carries
                    // over into the next gesture.
                    this.fullscreenBtIsDown = false
                    this.sliderIsDown = false
                    this.playPauseBtIsDown = false

                    dragStartX = null
                    dragStartProgress = null

                    this.invalidate()
                }
            }
        }
        return true
    }

    /**
     * Unlike direct assignment, these setters also invalidate, so the new icon gets drawn.
     */
    fun setInFullscreen(inFullscreen: Boolean) {
        this.inFullscreen = inFullscreen
        this.invalidate()
    }

    fun setPaused(paused: Boolean) {
        this.paused = paused
        this.invalidate()
    }

    /**
     * These store the callbacks used by onTouchEvent and toggleFullscreen; each call replaces any
     * earlier handler.
     */
    fun setOnClickPlayPause(handler: Function2<in View, in Boolean, Boolean>) {
        this.handlerOnClickPlayPauseBt = handler
    }

    fun setOnClickFullscreen(handler: Function2<in View, in Boolean, Boolean>) {
        this.handlerOnClickFullscreenBt = handler
    }

    fun setOnAspectRatioReady(handler: Function2<in View, in Float, Unit>) {
        this.handlerOnAspectRatioChanged = handler
    }

    fun setOnSeek(handler: Function2<in View, in Float, Unit>) {
        this.handlerOnSeek = handler
    }

}
