/*
 * Loads image files into bitmaps. It reads the dimensions first and downsamples by a power of two
 * when the image is larger than a requested size. The companion keeps a shared list, loadingPaths,
 * and load removes a path from it whenever decoding fails.
 */
package app.activation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.math.ceil

class TextureLoader {

    object Loader {

        /**
         * Decodes only the bounds, so no pixels are allocated; if the file cannot be decoded,
         * BitmapFactory leaves outWidth and outHeight at -1.
         */
        fun readSize(sourcePath: String): Point {
            val opts = BitmapFactory.Options()
            opts.inScaled = false
            opts.inJustDecodeBounds = true
            BitmapFactory.decodeFile(sourcePath, opts)
            var sampleSize = 1
            val width = opts.outWidth
            val height = opts.outHeight
            val maxDim = Math.max(width, height)

            if (maxDim > Int.MAX_VALUE) {
                val scale = ceil(maxDim.toFloat() / Int.MAX_VALUE.toFloat()).toInt()
                var s = 1
                while (s < scale) s *= 2
                sampleSize = s
            }

            return Point(width / sampleSize, height / sampleSize)
        }

        fun load(sourcePath: String, maxDim: Int): Bitmap? {
            var stream: FileInputStream? = null
            try {
                val bounds = BitmapFactory.Options()
                bounds.inScaled = false
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeFile(sourcePath, bounds)
                val dim = Math.max(bounds.outWidth, bounds.outHeight)
                val opts = BitmapFactory.Options()
                opts.inScaled = false

                // Example: a 3000 by 2000 image with maxDim 1024 gives scale ceil(2.93) = 3, which
                // rounds up to sample size 4 and decodes to about 750 by 500. Rounding up keeps
                // both sides at or below maxDim.
                if (dim > maxDim) {
                    val scale = ceil(dim.toFloat() / maxDim.toFloat()).toInt()
                    var sampleSize = 1
                    while (sampleSize < scale) sampleSize *= 2
                    opts.inSampleSize = sampleSize
                }

                stream = FileInputStream(File(sourcePath))
                // The Rect is the padding argument the decoder may fill in, and afterwards
                // opts.outWidth and outHeight hold the sampled size shown in the log.
                val bitmap = BitmapFactory.decodeStream(stream, Rect(0, 0, 0, 0), opts)
                if (bitmap != null && bitmap.byteCount != 0) {
                    Log.w(
                        "CameraAR-tlld",
                        "TextureLoader.load(" + File(sourcePath).name + ") success [" + opts.outWidth + ", " + opts.outHeight + "]"
                    )
                    return bitmap
                }

                // A null or zero-byte bitmap becomes an Exception, which the second catch turns
                // into a logged null result.
                throw if (bitmap == null) {
                    Exception("Texture bitmap input stream is null ($sourcePath)")
                } else {
                    Exception("Texture bitmap input stream is empty ($sourcePath)")
                }
            } catch (e: IOException) {
                Log.w("CameraAR-tlld", "TextureLoader.load() fail $e")
                // Failure removes the path from loadingPaths, while success leaves the list
                // unchanged.
                TextureLoader.loadingPaths.remove(sourcePath)
                return null
            } catch (e: Exception) {
                Log.w("CameraAR-tlld", "TextureLoader.load() fail $e")
                TextureLoader.loadingPaths.remove(sourcePath)
                return null
            } finally {
                // The stream is closed on every path, and close errors are ignored so they cannot
                // replace the return value.
                if (stream != null) {
                    try {
                        stream.close()
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    companion object {
        val loadingPaths: ArrayList<String> = ArrayList()
    }
}
