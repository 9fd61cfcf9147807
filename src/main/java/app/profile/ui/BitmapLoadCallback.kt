/*
 * Applies a finished image load to a gallery cell of PhotoViewHolder. A result is used only when
 * its url still matches holder.currentUrl and the lowest state bit is set, so results for a
 * recycled cell are dropped. A missing bitmap hides the photo and fades the blur layer in. A
 * present bitmap shows the photo, fades it in unless state bit 2 is set, and fades the blur out.
 * Either way the outcome is logged and the bitmap, or null, is set on the view.
 */
package app.profile.ui

import android.util.Log
import android.view.View
import android.widget.ImageView
import api.model.ImageResult
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.profiles.PhotoViewHolder

internal class BitmapLoadCallback(private val holder: PhotoViewHolder) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        // Any argument that is not an ImageResult throws ClassCastException here.
        val data = p1 as ImageResult
        if (data.url == holder.currentUrl
            && data.state and 1 != 0
        ) {
            holder.container.findViewById<ImageView?>(R.id.profile_item_gallery_photo)?.also { photoView ->
                val bitmap = data.bitmap
                if (bitmap == null) {
                    photoView.visibility = View.GONE
                    holder.container.findViewById<ImageView?>(R.id.profile_item_gallery_image_blur)?.animate()
                        ?.alpha(1.0F)
                        ?.setDuration(300L)
                } else {
                    photoView.visibility = View.VISIBLE

                    if ((data.state and 0b100) shr 2 == 1) {
                        // no fadeIn transition
                    } else {
                        photoView.alpha = 0.0F
                        photoView.animate()
                            .alpha(1.0F)
                            .setDuration(300L)
                    }
                    holder.container.findViewById<ImageView?>(R.id.profile_item_gallery_image_blur)?.animate()
                        ?.alpha(0.0F)
                        ?.setDuration(300L)
                }
                val message = if (bitmap == null) {
                    "[${holder.container.hashCode()}][${holder.absoluteAdapterPosition}] ${data.url} loading... FAIL (bitmap: size: ${bitmap?.width} x ${bitmap?.height}, bmp is Null)"
                } else {
                    "[${holder.container.hashCode()}][${holder.absoluteAdapterPosition}] ${data.url} loading... OK (bitmap: size: ${bitmap.width} x ${bitmap.height})"
                }
                if (bitmap == null) {
                    Log.e("CameraAR-pi", message)
                } else {
                    Log.w("CameraAR-pi", message)
                }
                // With a null bitmap this clears the previous image from the now hidden view.
                photoView.setImageBitmap(bitmap)
            }
        }
        return Unit
    }
}
