/*
 * Box-blurs a bitmap in place. blur reads the pixels into a reused array, averages each pixel with
 * its neighbours within the radius along rows into the second array, then along columns back into
 * the first, and writes them to the bitmap. Both arrays persist between calls, are reallocated
 * only when the pixel count changes, and are dropped by release.
 */
package blur

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.min

/**
 * Blurs a mutable bitmap in place with a two-pass box blur of the given radius (in pixels).
 */
class BlurEngine(val context: Context) {

    private var pixels = IntArray(0)
    private var buffer = IntArray(0)

    fun applyBlur(bitmap: Bitmap, radius: Float) = blur(bitmap, radius)

    fun blur(bitmap: Bitmap, radius: Float): Bitmap {
        val r = radius.toInt()
        // A radius below 1 (0.9 truncates to 0), a recycled bitmap or an immutable one is returned
        // untouched.
        if (r < 1 || bitmap.isRecycled || !bitmap.isMutable) return bitmap
        val w = bitmap.width
        val h = bitmap.height
        if (pixels.size != w * h) {
            pixels = IntArray(w * h)
            buffer = IntArray(w * h)
        }
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        boxPass(pixels, buffer, w, h, r, true)
        boxPass(buffer, pixels, w, h, r, false)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        return bitmap
    }

    private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val len = if (horizontal) w else h
        for (line in 0 until lines) {
            for (i in 0 until len) {
                var a = 0; var rr = 0; var g = 0; var b = 0
                // The window is clipped at the edges and n counts only the pixels inside it, so at
                // i = 0 with r = 2 the average is over 3 pixels, not 5.
                val from = max(0, i - r)
                val to = min(len - 1, i + r)
                for (k in from..to) {
                    val c = src[if (horizontal) line * w + k else k * w + line]
                    a += c ushr 24; rr += (c shr 16) and 0xFF; g += (c shr 8) and 0xFF; b += c and 0xFF
                }
                val n = to - from + 1
                dst[if (horizontal) line * w + i else i * w + line] =
                    ((a / n) shl 24) or ((rr / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }

    fun release() {
        pixels = IntArray(0)
        buffer = IntArray(0)
    }
}
