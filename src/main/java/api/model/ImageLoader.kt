/*
 * Publishes ImageResult updates as LiveData while it produces a bitmap for a URL, first from a
 * process-wide in-memory cache and otherwise from a JPEG in the current activity's cache
 * directory. That JPEG is downloaded when its stored hash does not check out. On a cache miss,
 * load decodes the file on the IO dispatcher under a per-URL lock, sized to the requested
 * dimensions. It then writes the file's MD5 to a sidecar .hash file, stores the bitmap and its
 * full size in the companion's shared maps, and posts the final state. Those maps are guarded by
 * synchronized on the companion object.
 */
package api.model

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.util.Log
import android.util.LruCache
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import kotlin.math.floor
import kotlin.math.max
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.bin2Hex
import ru.talvomex.mmrs.getRequestExpectedFile
import ru.talvomex.mmrs.isMain
import ru.talvomex.mmrs.md5
import ru.talvomex.mmrs.toHashed

/**
 * requestedWidth and requestedHeight are mutable because tryCached overwrites a 0 with the cached
 * bitmap's own width or height.
 */
class ImageLoader(
    private val context: Context,
    var requestedWidth: Int?,
    var requestedHeight: Int?
) : MutableLiveData<ImageResult>() {

    // One lock object per URL, so the same URL is never loaded twice at once
    private class UrlLocks {
        private val locks = mutableMapOf<String, Any>()

        fun lockFor(url: String): Any =
            synchronized(this) {
                locks.getOrPut(url) { Any() }
            }

        fun clear() {
            synchronized(this) { locks.clear() }
        }
    }

    private class BitmapCache(maxSizeBytes: Int) : LruCache<String, Bitmap>(maxSizeBytes) {
        /**
         * Weighs each entry by its allocated bytes, so the cache limit is a byte budget rather
         * than an entry count.
         */
        override fun sizeOf(key: String, value: Bitmap?): Int {
            return value?.allocationByteCount ?: 0
        }
    }

    /**
     * Posts a cached bitmap and returns true, or returns false so the caller loads from disk. A
     * null or empty hash skips verification. A cached copy is rejected when it is smaller than
     * requested and its full size is noticeably larger.
     */
    private fun tryCached(url: String, hash: String?): Boolean {
        bitmapCache[url]?.let { bm ->
            val hashValid = hash.isNullOrEmpty() || verifyHash(url, hash)
            if (!hashValid) return@let

            val bitmapSize = Point(bm.width, bm.height)
            val originalSize = synchronized(ImageLoader) { sizes[url] } ?: bitmapSize
            if (requestedWidth == 0) requestedWidth = bitmapSize.x
            if (requestedHeight == 0) requestedHeight = bitmapSize.y
            val preferredSize = Point(requestedWidth ?: bitmapSize.x, requestedHeight ?: bitmapSize.y)

            val bitmapSizeMax   = max(bitmapSize.x, bitmapSize.y)
            val originalSizeMax = max(originalSize.x, originalSize.y)
            val preferredSizeMax = max(preferredSize.x, preferredSize.y)

            // Example: cached 500 px, original 2000 px, preferred 1000 px gives div1 0 and
            // needUpdate 4, so this is a miss and the image is reloaded at higher resolution.
            val div1 = max(0, floor(bitmapSizeMax.toDouble() / preferredSizeMax).toInt())
            val div2 = max(0, floor(originalSizeMax.toDouble() / preferredSizeMax).toInt())
            val needUpdate = max(1, Math.rint(originalSizeMax.toDouble() / bitmapSizeMax).toInt())

            if (div1 < 1 && needUpdate > 1) {
                Log.w("CameraAR-il", "need update RAM to upscaled copy (times1: $div1, times2: $div2, time3: $needUpdate) preferredSize: $preferredSize")
            } else {
                // An empty hash adds 8, so a cache hit posts 29 for "" and 21 for null or a real
                // hash.
                val fileStatus = if (hash == "") 8 else 0
                val value = ImageResult(url, bm, fileStatus + 21)

                // setValue may only run on the main thread; any other thread must use postValue.
                if (Thread.currentThread().isMain) setValue(value)
                else super.postValue(value)

                return true
            }
        }

        return false
    }

    fun load(url: String, hash: String?) {
        // Needs a ComponentActivity for its lifecycle scope; with any other context nothing is
        // loaded or posted.
        val activity = context as? ComponentActivity ?: return
        val scope = activity.lifecycleScope
        Log.w("CameraAR-il", """load(url: "$url", hash: $hash)""")

        if (tryCached(url, hash)) return

        scope.launch(Dispatchers.IO) {
            synchronized(urlLocks.lockFor(url)) {
                // Checked again inside the lock because another coroutine may have filled the
                // cache while this one waited.
                if (tryCached(url, hash)) return@launch
                val file = File(MyApp.currentActivity?.get()?.cacheDir, "${url.toHashed()}.jpg")
                // A null hash always fails here, so the file is downloaded again.
                val hashValid = try { verifyHash(url, hash) } catch (e: Exception) {
                    Log.e("CameraAR-il", """getHashFile("$url").readText(): $e""")
                    false
                }

                // A reused file adds 4 + 8, so the final state is 13 on success and 15 on decode
                // failure; a fresh download gives 1 and 3.
                val fileStatus = if (hashValid) 4 else 0
                val expected = if (hashValid) 8 else 0

                // Sequence of posted states: 0 when loading starts, 3 if the download throws, 32
                // once the file is ready, then the final result.
                super.postValue(ImageResult(url, null, 0))

                // The file on disk is only reused when its stored hash matches
                if (!hashValid) {
                    try {
                        url.getRequestExpectedFile(file)
                    } catch (e: Exception) {
                        Log.e("CameraAR-il", """getRequestExpectedFile("$url"): $e""")
                        e.localizedMessage
                        super.postValue(ImageResult(url, null, 3))
                        return@launch
                    }
                }

                super.postValue(ImageResult(url, null, 32))

                try {
                    val bitmapSize = BitmapFactory.Options().run {
                        inJustDecodeBounds = true
                        BitmapFactory.decodeFile(file.path, this)
                        Point(outWidth, outHeight)
                    }

                    // Example: a 4000x3000 file with 1000x800 requested gives preferredSize 1000,
                    // factor 4.0 and inSampleSize 4. A missing or non-positive size falls back to
                    // 128.
                    val preferredSize = max(requestedWidth ?: 128, requestedHeight ?: 128).let { if (it <= 0) 128 else it }
                    val calcFactor = max(bitmapSize.x, bitmapSize.y).toDouble() / preferredSize
                    val inSampleSize = max(1, floor(calcFactor).toInt())

                    Log.w("CameraAR-il", """bitmap decoded size SUCCESS url: $url [${bitmapSize.x}x${bitmapSize.y}]""")

                    // A null result from decodeFile fails the non-null Bitmap declaration, throws,
                    // and ends in the catch below.
                    val bitmap: Bitmap = BitmapFactory.Options().run {
                        this.inSampleSize = inSampleSize
                        inJustDecodeBounds = false
                        BitmapFactory.decodeFile(file.path, this)
                    }

                    Log.w("CameraAR-il", """bitmap decoded size is: (${bitmapSize.x} x ${bitmapSize.y}), inSampleSize: $inSampleSize, preferredSize: $preferredSize, file.path: "${file.path}"""")

                    try {
                        // Only a freshly downloaded file gets its MD5 hex written, which later
                        // lets verifyHash accept it.
                        if (!hashValid && file.exists()) {
                            getHashFile(url).writeText(file.md5().bin2Hex())
                        }
                    } catch (_: Exception) {}

                    // The full decoded-bounds size is stored beside the sampled bitmap so
                    // tryCached can tell a downsampled copy from the original.
                    synchronized(ImageLoader) {
                        sizes.put(url, bitmapSize)
                        bitmapCache.put(url, bitmap)
                    }

                    super.postValue(ImageResult(url, bitmap,
                        1 + expected + fileStatus))

                } catch (e: Exception) {
                    Log.e("CameraAR-il", "Bitmap decoding error url: $url\nfile: ${file.path}\n$e")
                    e.localizedMessage
                    super.postValue(ImageResult(url, null,
                        3 + expected + fileStatus))
                }
            }
        }
    }

    companion object {
        private val urlLocks   = UrlLocks()
        /**
         * Byte budget of about 10 MB shared by every ImageLoader.
         */
        private val bitmapCache = BitmapCache(10_000_000)
        private val sizes      = mutableMapOf<String, Point>()

        /**
         * Drops every cached bitmap and size together under the same lock; the on-disk files and
         * their hashes remain.
         */
        fun freeRAMCache() {
            synchronized(ImageLoader) {
                bitmapCache.evictAll()
                sizes.clear()
            }
        }

        private fun getHashFile(url: String): File =
            File(MyApp.currentActivity?.get()?.cacheDir, "${url.toHashed()}.hash")

        /**
         * Null never matches. An empty stored value accepts any 32-character hash file, the length
         * of an MD5 hex string. Otherwise the file's text must equal the stored value exactly, and
         * a read failure counts as a mismatch.
         */
        private fun verifyHash(url: String, stored: String?): Boolean {
            if (stored == null) return false
            if (stored.isEmpty()) {
                return try { getHashFile(url).readText().length == 32 } catch (_: Exception) { false }
            } else {
                return try { getHashFile(url).readText() == stored } catch (_: Exception) { false }
            }
        }
    }
}
