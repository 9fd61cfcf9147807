/*
 * Copies the image view's current width and height into the owner's ratingSource as the requested
 * size, then loads url with hash.
 */
package app.camera

import android.widget.ImageView

class AvatarSizeUpdater(
    val owner: UploadPreviewHolder,
    val view: ImageView,
    val url: String,
    val hash: String
) : Runnable {
    override fun run() {
        owner.ratingSource?.requestedWidth = view.width
        owner.ratingSource?.requestedHeight = view.height
        owner.ratingSource?.load(url, hash)
    }
}
