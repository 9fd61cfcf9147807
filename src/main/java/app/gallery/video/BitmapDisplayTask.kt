/*
 * Shows the decoded bitmap from the shared Ref in the player's thumbnail on the UI thread, sets
 * videoHeight to 2, fades the image in, then passes the same bitmap to the optional callback.
 */
package app.gallery.video

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

class BitmapDisplayTask(
    private val viewsReference: PreviewPlayer,
    private val bitmap: Ref.ObjectRef<Bitmap?>,
    private val owner: GalleryPagerAdapter,
    private val callback: ((Bitmap) -> Unit)?
) : Runnable {

    override fun run() {
        viewsReference.videoHeight = 2
        
        // update the UI thread
        val loadedBitmap = bitmap.element
        // Set the retrieved bitmap on imageView
        val thumbnailView = viewsReference.thumbnail
        thumbnailView.setImageBitmap(loadedBitmap)

        // Alpha is set to 0 first so the fade toward 1 starts from invisible.
        thumbnailView.setAlpha(0f)
        GalleryPagerAdapter.fadeView(thumbnailView, 1f, 300)

        callback?.invoke(bitmap.element!!)
    }
}
