/*
 * Loads one image into an ImageView on a worker thread. It tries the memory cache, then the disk
 * cache, then a download, and stops at the first step that succeeds. Loads with the same hash and
 * scale take the same lock, so a later one usually finds the bitmap that an earlier one cached.
 * Failures in the disk or download steps are only logged with the URL.
 */
package photographers.api

import android.util.Log
import android.widget.ImageView
import java.io.File
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.imageFileName

class ImageLoadTask(val url: String, val cacheKey: String, private val scale: Float?, private val view: ImageView) : () -> Unit {
    override fun invoke() {
        val fileName = url.imageFileName(".jpg")
        val activity = MyApp.currentActivity?.get()
        // With no current activity the parent is null, and the path is just the bare file name.
        val cacheFile = File(activity?.cacheDir, fileName).path
        // This sibling .hash file holds the content hash written after a download, which
        // processDiskCache checks.
        val fileName1 = url.imageFileName(".jpg") + ".hash"
        val cacheFile1 = File(MyApp.currentActivity?.get()?.cacheDir, fileName1).path
        val imageHashFileName = ImageLoader.Loader.cacheKey(cacheKey, scale)
        // The .waiting suffix keeps the lock key from colliding with a bitmap key in the shared
        // cache.
        val imageWaitingHashFileName = "$imageHashFileName.waiting"
        // One lock per image key, so parallel loads of the same image run one after another
        val imageWaitingHashFileNameLock = synchronized(ImageLoadTask::class.java) {
            ImageLoader.memoryCache.get(imageWaitingHashFileName) as? ImageLoader.Lock ?: run {
                val lock = ImageLoader.Lock()
                ImageLoader.memoryCache.put(imageWaitingHashFileName, lock)
                lock
            }
        }
        synchronized(imageWaitingHashFileNameLock) {
            if (ImageLoader.Loader.processMemoryCache(
                    cacheKey,
                    view,
                    scale
                )
            ) {
            } else {
                try {
                    if (ImageLoader.Loader.processDiskCache(
                            cacheKey,
                            cacheFile1, cacheFile,
                            view,
                            scale
                        )
                    ) {
                    } else {
                        ImageLoader.Loader.processDownload(
                            url,
                            cacheFile1,
                            cacheFile,
                            view,
                            scale
                        )
                    }
                } catch (e: Exception) {
                    Log.w("ImageLoader", "${e} \"$url\"")
                }
            }
        }
    }
}
