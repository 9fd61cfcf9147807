/*
 * Shows remote images in ImageViews through three cache levels: an LRU memory cache, image files
 * with hash files in the app cache directory, and HTTP downloads. startLoad picks a URL and hash
 * and runs an ImageLoadTask on a new thread, which calls processMemoryCache, processDiskCache and
 * processDownload in that order. Each step that gets a bitmap may scale or crop it, stores it in
 * memoryCache and posts setImageBitmap to the main thread.
 */
package photographers.api

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.util.LruCache
import android.widget.ImageView
import app.activation.TextureLoader
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import ru.talvomex.mmrs.bin2Hex
import ru.talvomex.mmrs.cropToCircle
import ru.talvomex.mmrs.getRequestExpectedFile
import ru.talvomex.mmrs.md5
import ru.talvomex.mmrs.roundedPercent
import ru.talvomex.mmrs.runOnMainThread
import ru.talvomex.mmrs.started

object ImageLoader {
    /**
     * Holds both bitmaps and Lock objects. Bitmaps count by their byte size and other entries as 1,
     * so the limit is 10,000,000 bytes.
     */
    val memoryCache: LruCache<Any, Any> = object : LruCache<Any, Any>(10 * 1000 * 1000) {
        override fun sizeOf(key: Any, value: Any): Int = (value as? Bitmap)?.byteCount ?: 1
    }
    class Lock
    object Loader {
        /**
         * Prefers the largest variant with a non-empty URL: 1024, then 512, 256, 128, then the
         * plain URL, each paired with its own hash. For an image with only image512Url and
         * image128Url set, the 512 URL and hash512 win. If none is set, url stays empty and the
         * key stays hash. Scale is null here, so no rounding or cropping applies.
         */
        fun startLoad(view: ImageView, image: ResponseImage?) {
            var url = ""
            var cacheKey = image?.hash.orEmpty()
            if(!image?.image1024Url.isNullOrEmpty()) {
                url = image?.image1024Url ?: ""
                cacheKey = image?.hash1024.orEmpty()
            } else
                if(!image?.image512Url.isNullOrEmpty()) {
                    url = image?.image512Url ?: ""
                    cacheKey = image?.hash512.orEmpty()
                } else
                    if(!image?.image256Url.isNullOrEmpty()) {
                        url = image?.image256Url ?: ""
                        cacheKey = image?.hash256.orEmpty()
                    } else
                        if(!image?.image128Url.isNullOrEmpty()) {
                            url = image?.image128Url ?: ""
                            cacheKey = image?.hash128.orEmpty()
                        } else
                            if(!image?.imageUrl.isNullOrEmpty()) {
                                url = image?.imageUrl ?: ""
                                cacheKey = image?.hash.orEmpty()
                            }
            val action = ImageLoadTask(url, cacheKey, null, view)
            thread(block = action)
        }
        // Memory cache key: the hash plus the scale in hundredths, if any
        fun cacheKey(k: String?, scale: Float?): String {
            // Scale is truncated to hundredths. For hash "abc", 0.5 gives "abc.50" and 1.5 gives
            // "abc.150", while null, 0 or anything below 0.01 gives "abc". A null hash becomes
            // "?".
            val scaleInt = ((scale ?: 0f) * 100).toInt()
            val scaleStr =
                if (scaleInt == 0)
                    ""
                else
                    ".$scaleInt"
            return "${k ?: "?"}${scaleStr}"
        }
        /**
         * Treats the disk copy as valid only when the text in fromFile, the hash file, equals the
         * expected hash. A missing or unreadable hash file, a mismatch or a failed decode returns
         * false, so the caller falls through to a download.
         */
        fun processDiskCache(
            hash: String?,
            fromFile: String,
            toFile: String,
            view: ImageView?,
            scale: Float?
        ): Boolean {
            val storedHash: String
            try {
                storedHash = File(fromFile).readText(Charsets.UTF_8)
            } catch (e: Exception) {
                return false
            }
            val expectedHash = hash
            if (storedHash == expectedHash) {
                var bitmap: Bitmap? =
                    TextureLoader.Loader.load(
                        toFile,
                        when {
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> 512
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> 1024
                            else -> 2048
                        }
                    ) ?: return false
                // If scale is null or at most 0, the bitmap is kept as it is. Up to 1 it goes
                // through roundedPercent, and above 1 through cropToCircle; for example, 0.2 uses
                // roundedPercent and 3 uses cropToCircle.
                bitmap = when {
                    ( scale ?: -1f ) <= 0f ->
                        bitmap
                    ( scale ?: -1f ) <= 1f ->
                        bitmap?.roundedPercent( scale ?: -1f )
                    else ->
                        bitmap?.cropToCircle( scale ?: -1f, false )
                }
                Log.w(
                    "ImageLoader",
                    "${Thread.currentThread().name} processCache \"${expectedHash?.started(28)}\", imageView: ${view.toString().md5().started(28)} success"
                )
                val bitmapHolder = Ref.ObjectRef<Bitmap?>()
                bitmapHolder.element = bitmap

                // Uses the same key that processMemoryCache builds, so the next load with this
                // hash and scale stops at memory.
                memoryCache.put(cacheKey(expectedHash, scale), bitmap)

                0.runOnMainThread {
                    view?.setImageBitmap(bitmapHolder.element)
                }
                return true
            } else {
                Log.w(
                    "ImageLoader",
                    "${Thread.currentThread().name} processCache \"${expectedHash?.started(28)}\", imageView: ${view.toString().md5().started(28)} complete"
                )
                return false
            }
        }
        /**
         * Lock entries share this map, so the cast to Bitmap turns any non-bitmap value into a
         * miss.
         */
        fun processMemoryCache(hash: String?, view: ImageView?, scale: Float?): Boolean {
            val cacheKey = cacheKey(hash, scale)
            val bitmap = memoryCache.get(cacheKey) as? Bitmap ?: return false
            Log.w(
                "ImageLoader",
                "${Thread.currentThread().name} processRam \"${hash?.started(28)}\", imageView: ${view.toString().md5().started(28)} success"
            )
            0.runOnMainThread {
                view?.setImageBitmap(bitmap)
            }
            return true
        }
        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun processDownload(urlStr: String, cacheFile1Path: String, cacheFilePath: String, view: ImageView?, scale: Float?) {
            // Downloads into the image file, then writes the lower-case hex digest of its bytes to
            // the hash file. Later, processDiskCache accepts the file only if the server hash
            // matches this digest.
            urlStr.getRequestExpectedFile(File(cacheFilePath))
            val newHash: String
            val cacheFile = File(cacheFilePath)
            if (cacheFile.exists()) {
                newHash = cacheFile.md5().bin2Hex().lowercase()
                File(cacheFile1Path).writeText(newHash, Charsets.UTF_8)
            } else {
                newHash = ""
            }
            val bitmapHolder = Ref.ObjectRef<Bitmap>()

            bitmapHolder.element =
                TextureLoader.Loader.load(
                    cacheFilePath,
                    when {
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> 512
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> 1024
                        else -> 2048
                    }
                ) ?: return

            bitmapHolder.element =
                when {
                    (scale ?: -1f) <= 0f ->
                        bitmapHolder.element
                    (scale ?: -1f) <= 1f ->
                        bitmapHolder.element.roundedPercent( scale ?: -1f )
                    else ->
                        bitmapHolder.element.cropToCircle( scale ?: -1f, false )
                }
            Log.w(
                "ImageLoader",
                "${Thread.currentThread().name} processWeb \"$urlStr\", imageView: ${view.toString().md5().started(28)} success"
            )

            // The key is built from the digest of the downloaded file, not from the hash passed to
            // the task.
            memoryCache.put(cacheKey(newHash, scale), bitmapHolder.element)

            // ShowBitmapAction also fades the view in, which the cache paths do not do.
            0.runOnMainThread (
                ShowBitmapAction(view, bitmapHolder)
            )
        }
    }
}
