/*
 * Pairs a URL with its bitmap, or null, and ImageLoader's numeric state.
 */
package api.model

import android.graphics.Bitmap

class ImageResult(
    val url: String,
    val bitmap: Bitmap?,
    val state: Int
)
