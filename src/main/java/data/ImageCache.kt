package data

import photographers.api.ImageLoader

/**
 * The catalog's image memory cache (the one ImageLoader fills).
 */
object ImageCache {
    val cache get() = ImageLoader.memoryCache
}
