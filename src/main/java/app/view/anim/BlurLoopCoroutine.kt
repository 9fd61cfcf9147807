/*
 * Drives a periodic capture-and-blur loop for a view fed by a TextureView: after each interval it
 * invalidates the view, copies the texture's current frame into sourceBitmap at reduced size,
 * hands it to a lazily created BlurEngine, and keeps outputBitmap and canvas matched to the view's
 * size. sourceBitmap is reused across ticks and lastTimestamp holds the surface timestamp of the
 * last capture, so an unchanged frame is not copied again.
 */
package app.view.anim

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.Log
import android.view.View
import blur.BlurEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.talvomex.mmrs.view.BlurBackgroundForTextureView
import kotlin.math.roundToInt

/**
 * Every [BlurBackgroundForTextureView.blurTimeIntervalMs] copies the current frame of the texture view
 * into a small bitmap and blurs it, while [scope] is active.
 */
suspend fun BlurBackgroundForTextureView.blurLoop(scope: CoroutineScope) {
    if (!scope.isActive) return
    delay(blurTimeIntervalMs)
    while (true) {
        invalidate()
        // Below API 26 SurfaceTexture.isReleased is unavailable, so there isAvailable alone gates
        // the read; in the inner test && binds tighter than ||, so a null or recycled sourceBitmap
        // forces a capture even when the view is hidden or the timestamp is unchanged.
        textureViewRef?.get()?.let { tv ->
            if (tv.isAvailable && (Build.VERSION.SDK_INT < 26 || tv.surfaceTexture?.isReleased == false)) {
                // Skip the frame if it was already captured or this view is hidden
                if (sourceBitmap == null || sourceBitmap!!.isRecycled || tv.surfaceTexture?.timestamp != lastTimestamp && visibility == View.VISIBLE) {
                    var bm: Bitmap? = sourceBitmap
                    if (bm == null || bm!!.isRecycled) {
                        try {
                            // The field blurBitmapHeight sets the width, and the local
                            // blurBitmapHeight then shadows it with a height that keeps the view's
                            // aspect ratio, e.g. 64 on a 1080x1920 view gives 113.8, rounded to
                            // 114.
                            val blurBitmapWidth: Int = blurBitmapHeight
                            val blurBitmapHeight =
                                (blurBitmapWidth * tv.height.toFloat() / tv.width).roundToInt()
                            Log.w(
                                "CameraAR-bbftv", (
                                    "new texture from TextureView generated (size: " + blurBitmapWidth
                                        + "x" + blurBitmapHeight + "), the old one isNull: "
                                        + (if (bm == null) "True" else "False") + ", isResycled: "
                                        + bm?.isRecycled
                                    )
                            )
                            bm = tv.getBitmap(blurBitmapWidth, blurBitmapHeight)
                            tv.getBitmap(bm!!)
                        } catch (e: Exception) {
                            Log.e("CameraAR-bbftv", "bm = tv.getBitmap($blurBitmapHeight, $blurBitmapHeight * k) error $e")
                        }
                    } else {
                        try {
                            // Copies into the existing bitmap at its own size, so a later change
                            // of the view's aspect ratio does not resize it.
                            tv.getBitmap(bm)
                            Log.w("CameraAR-bbftv", "textureView getBitmap timestamp: " + tv.surfaceTexture?.timestamp)
                        } catch (e: Exception) {
                            Log.e("CameraAR-bbftv", "tv.getBitmap(bm) error $e")
                        }
                    }
                    // bm stays null if getBitmap threw. The BlurEngine is created once and kept in
                    // blurEngine.
                    if (bm != null) {
                        (blurEngine ?: BlurEngine(context).also { blurEngine = it }).blur(bm, blurRadius)
                    }
                    // Updated even when the copy threw, with -1 when there is no surface texture.
                    lastTimestamp = tv.surfaceTexture?.timestamp ?: -1L
                    sourceBitmap = bm
                    if (outputBitmap == null || outputBitmap!!.width != width || outputBitmap?.height != height) {
                        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        canvas = Canvas(bitmap)
                        outputBitmap = bitmap
                    }
                }
            }
        }
        if (!scope.isActive) return
        delay(blurTimeIntervalMs)
    }
}
