/*
 * Runnable that asks the holder's image loader for a square image sized to the larger side of the
 * ImageView, then starts loading the item's picture.
 */
package app.camera

import android.util.Log
import android.widget.ImageView
import app.profiles.PictureItem
import kotlin.math.max
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder

class PictureLoadTask(
    private val holder: ProfilePushMessageViewHolder,
    private val url: String,
    private val image: ImageView,
    private val item: PictureItem
) : Runnable {

    override fun run() {
        Log.w("CameraAR-ppmvh", "[${holder.itemView.hashCode()}] $url post loading... (size: ${image.width} x ${image.height}) ")
        holder.imageLoader?.let {
            // For a 300 x 200 view both requested sides become 300, while an unmeasured view gives
            // 0. A null url or hash is passed as an empty string.
            it.requestedWidth = max(image.width, image.height)
        }
        val loader = holder.imageLoader
        loader?.let {
            val requestedWidth = it.requestedWidth
            it.requestedHeight = requestedWidth
        }
        loader?.load(item.url ?: "", item.hash ?: "")
    }
}
