/*
 * Draws a blurred, tinted, rounded-rectangle crop of a TextureView inside its own bounds. On a
 * draw with no live TextureView it finds one: by id in the parent, grandparent or root, or else at
 * random among nearby TextureViews. It then holds the view weakly and starts blurLoop on the main
 * scope. Each onDraw maps this view's screen rect into sourceBitmap pixels and composites that
 * crop into the internal canvas through a rotated rounded mask, a multiply tint and an overlay,
 * then draws outputBitmap. This class only reads the internal bitmaps, canvas and engine, and
 * clears them on detach.
 */
package ru.talvomex.mmrs.view

import app.activation.ResourceIds
import app.view.anim.blurLoop
import blur.BlurEngine
import androidx.core.view.children
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.withRotation
import java.lang.ref.WeakReference
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

open class BlurBackgroundForTextureView : View {

    /**
     * When true, the mask alpha is 0x80 instead of 255, so the composited crop is half opaque.
     */
    var down = false

    /**
     * Held weakly so this view doesn't keep the TextureView alive; once the reference is gone, the
     * next onDraw searches again.
     */
    internal var textureViewRef: WeakReference<TextureView>? = null
    private var drawJob : Job? = null

    internal var sourceBitmap : Bitmap? = null
    internal var outputBitmap : Bitmap? = null
    internal var canvas : Canvas? = null
    internal var blurEngine : BlurEngine? = null

    /**
     * -1 means no id was given, which selects the random search in onDraw.
     */
    var textureViewId : Int = -1
    var cornerRadius = 10f
    var blurBitmapHeight : Int = 128
    var blurRadius = 25f
    /**
     * Integer division gives 33 ms.
     */
    var blurTimeIntervalMs : Long = 1000L / 30L
    var multiplyColor = Color.WHITE
    var overlayColor = 0x1A000000

    var paint : Paint = Paint()
    private val bounds = RectF()

    internal var lastTimestamp : Long = -1L


    private val viewRect = Rect()
    private val srcRect = Rect()
    private val textureRect = Rect()

    var rotationDegree = 0f

    private val srcXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
    private val srcInXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    private val multiplyXfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
    private val srcOverXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

        val typedArray = context?.obtainStyledAttributes(attrs, ResourceIds.attrIdsC)
        if (typedArray != null) {
            // Logs every attribute in the styled array with its position, index, text and value.
            Log.w("typedArray", "typedArray(indexes: ${typedArray.indexCount}, length: ${typedArray.length()})${
                StringBuilder().also {
                    for (i in 0 until typedArray.indexCount) {
                        val count = typedArray.indexCount
                        val index = typedArray.getIndex(i)
                        val text = typedArray.getText(typedArray.getIndex(i))
                        val v = typedArray.getValue(typedArray.getIndex(i), TypedValue())
                        it.append("\n[$i/$count]:[index: $index]:[$text] = $v ")
                    }
                }
            }")
        }
        cornerRadius = typedArray?.getDimension(3, cornerRadius) ?: cornerRadius
        blurBitmapHeight = typedArray?.getInt(0, blurBitmapHeight) ?: blurBitmapHeight
        blurRadius = typedArray?.getFloat(1, blurRadius) ?: blurRadius
        // The interval is read as an int and widened back to Long.
        blurTimeIntervalMs = (typedArray?.getInt(2, blurTimeIntervalMs.toInt()) ?: blurTimeIntervalMs).toLong()
        rotationDegree = typedArray?.getFloat(6, rotationDegree) ?: rotationDegree

        multiplyColor = typedArray?.getColor(4, multiplyColor) ?: multiplyColor
        overlayColor = typedArray?.getColor(5, overlayColor) ?: overlayColor

        // Index 7 is first read as a resource reference and, if that gives -1, as a plain integer.
        textureViewId = typedArray?.getResourceId(7, textureViewId) ?: textureViewId
        if(textureViewId == -1)
            textureViewId = typedArray?.getInt(7, textureViewId) ?: textureViewId

        paint.color = Color.BLACK
        paint.isAntiAlias = true

        typedArray?.recycle()

    }

    final override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The loop is cancelled and the reference dropped, so a later draw after reattaching
        // searches and launches again.
        drawJob?.cancel()
        drawJob = null
        textureViewRef = null
        sourceBitmap?.recycle()
        sourceBitmap = null
        outputBitmap?.recycle()
        outputBitmap = null
        canvas = null
        lastTimestamp = -1L
        blurEngine?.release()
        blurEngine = null
    }

    final override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if(textureViewRef?.get() == null){
            val parentContainerView : ViewGroup? = parent as? ViewGroup
            val parentContainerParentView : ViewGroup? = parentContainerView?.parent as? ViewGroup
            val rootView : ViewGroup? = rootView as? ViewGroup
            // With no id, the candidates are the parent itself and the children of the parent and
            // grandparent that are TextureViews; randomOrNull picks one, or gives null when there
            // are none.
            val textureView =

                if(textureViewId != -1)
                    // Searches outward and takes the first match: parent, then grandparent, then
                    // the whole root.
                    parentContainerView?.findViewById<TextureView>(textureViewId) ?:
                    parentContainerParentView?.findViewById<TextureView>(textureViewId) ?:
                    rootView?.findViewById<TextureView>(textureViewId)
                else
                    listOf(
                    listOf(parentContainerView as? TextureView),
                    (parentContainerView?.let { it.children.toList() } ?: emptyList()).map {
                        (it as? TextureView)
                    },
                    (parentContainerParentView?.let { it.children.toList() } ?: emptyList()).map {
                        (it as? TextureView)
                    },
                )
                    .flatten()
                    .filterNotNull()
                    .randomOrNull()

            // Cleared first, so a failed search leaves no stale reference and the next frame tries
            // again.
            textureViewRef = null

            if(textureView != null){ // TextureView found

                textureViewRef = WeakReference(textureView)

                // The previous job is cancelled before it is replaced, so at most one job is
                // held.
                drawJob?.cancel()
                // blurLoop receives the coroutine's own scope.
                drawJob = MainScope().launch { blurLoop(this) }
            }
        }

        textureViewRef?.get()?.let {texturewView ->

            bounds.left = 0f
            bounds.top = 0f
            // These full-view bounds are overwritten below when the internal canvas exists.
            bounds.right = width.toFloat()
            bounds.bottom = height.toFloat()

            getGlobalVisibleRect(viewRect)
            sourceBitmap?.let {sourceBitmap ->
                texturewView.getGlobalVisibleRect(textureRect)
                // Both rects are screen coordinates, so subtracting the TextureView's origin makes
                // viewRect relative to it; a view at left 300 over a texture at 100 gives 200.
                viewRect.left -= textureRect.left
                viewRect.top -= textureRect.top
                viewRect.right -= textureRect.left
                viewRect.bottom -= textureRect.top

                // Scales texture screen pixels to sourceBitmap pixels: a 128-high bitmap over a
                // 1024-high texture gives dy 0.125, so top 200 maps to srcRect top 25.
                val dx = sourceBitmap.width.toFloat() / textureRect.width().toFloat()
                val dy = sourceBitmap.height.toFloat() / textureRect.height().toFloat()
                srcRect.left = (viewRect.left * dx).toInt()
                srcRect.top = (viewRect.top * dy).toInt()
                srcRect.right = (viewRect.right * dx).toInt()
                srcRect.bottom = (viewRect.bottom * dy).toInt()

                this.canvas?.let {canvas ->

                    val rotationTargetRad = rotationDegree * 2f * 3.1415927f / 180f
                    val w = 0.5f * canvas.width
                    val ss = sqrt(2.0)
                    val a = cornerRadius.toDouble()
                    val rr = sin(rotationTargetRad).absoluteValue
                    val rc = cos(rotationTargetRad).absoluteValue
                    // With w 100, a 10 and 45 degrees (sin 1, cos 0): rza = 90·√2 + 10 ≈ 137.3,
                    // rzc = 0, and ixv ≈ (137.3 − 100)·1 ≈ 37.3.
                    val rza = rr*((w - a)*ss + a)
                    val rzc = rc*w.toDouble()
                    // inset that keeps the rotated rounded rect inside the canvas
                    val ixv = ((rzc + rza).toFloat() - 0.5f * canvas.width) * sin(rotationTargetRad)
                    bounds.left = paddingLeft + ixv
                    bounds.right = canvas.width.toFloat() - paddingRight - ixv
                    bounds.top = paddingTop + ixv
                    bounds.bottom = canvas.height.toFloat() -  paddingBottom - ixv
                    // Only the alpha byte is set (0x80 when down, else 255) over black RGB, and
                    // SRC writes it straight into the canvas, replacing the previous frame.
                    paint.color = ((if(down) 0x80L else 255L) shl 24).toInt()
                    paint.xfermode = srcXfermode
                    canvas.withRotation(rotationDegree, bounds.centerX(), bounds.centerY()){
                        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
                    }
                    // The crop and tint use the unrotated padded bounds; SRC_IN keeps the bitmap
                    // only where the mask has alpha.
                    bounds.left = paddingLeft.toFloat()
                    bounds.right = canvas.width.toFloat() - paddingRight
                    bounds.top = paddingTop.toFloat()
                    bounds.bottom = canvas.height.toFloat() -  paddingBottom
                    paint.xfermode = srcInXfermode
                    canvas.drawBitmap(sourceBitmap, srcRect, bounds, paint)
                    // MULTIPLY scales the masked crop by multiplyColor, and the default white
                    // leaves it unchanged.
                    paint.xfermode = multiplyXfermode
                    paint.color = multiplyColor
                    canvas.drawRect(bounds, paint)
                    bounds.left = paddingLeft + ixv
                    bounds.right = canvas.width.toFloat() - paddingRight - ixv
                    bounds.top = paddingTop + ixv
                    bounds.bottom = canvas.height.toFloat() -  paddingBottom - ixv
                    // The overlay is drawn over the result in the same inset, rotated shape as the
                    // mask.
                    paint.xfermode = srcOverXfermode
                    paint.color = overlayColor
                    canvas.withRotation(rotationDegree, bounds.centerX(), bounds.centerY()){
                        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
                    }
                    // Reset to opaque black so the overlay's alpha doesn't carry into the
                    // outputBitmap draw below.
                    paint.color = Color.BLACK


                    // The centre pixel of sourceBitmap as hex, used only in the log line.
                    val hex = "${sourceBitmap.getPixel(sourceBitmap.width shr 1, sourceBitmap.height shr 1).toUInt().toString(16)}"

                    Log.w("CameraAR-bbftv", "onDraw timestamp: $lastTimestamp centerPixel: $hex")
                }
            }
            outputBitmap?.let {outputBitmap ->
                bounds.left = 0f
                bounds.right = outputBitmap.width.toFloat()
                bounds.top = 0f
                bounds.bottom = outputBitmap.height.toFloat()
                // outputBitmap is drawn at its own pixel size from the view's top-left, with
                // whatever xfermode paint last held.
                canvas.drawBitmap(outputBitmap, null, bounds, paint)
            }
        }
    }
}
