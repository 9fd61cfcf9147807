/*
 * Works as a one-argument callback that takes an image load result and shows it as the avatar of
 * the push message row held in `holder`. It acts only when the result's URL still equals the
 * holder's `photoUrl` and bit 0 of `state` is set. The bitmap is cropped to a centred square,
 * passed through `roundedPercent(0.5f)` and put into `push_image`. The `push_image_placeholder`
 * text view is then either hidden at once or faded out while the photo fades in.
 */
package app.camera

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import api.model.ImageResult
import app.listeners.UiActionRunnable
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.roundedPercent

internal class AvatarBinder(private val holder: ProfilePushMessageViewHolder) : Function1<Any?, Unit> {

    override fun invoke(imageLoadTaskResult: Any?) {
        // Any argument that is not an `ImageResult`, null included, makes this cast throw.
        val ilt = imageLoadTaskResult as ImageResult
        val eventsUrl = ilt.url

        val uploadAvatarHandler = holder

        Log.w("CameraAR-ppmvh", "ProfileItemData ilt.url: \"" + eventsUrl + "\", url: \"" + uploadAvatarHandler.photoUrl + "\"")

        // A holder may be rebound to another photo while a load is still running, so a result for
        // any other URL is dropped and cannot overwrite the current item; bit 0 of `state` must
        // also be set.
        if (ilt.url == uploadAvatarHandler.photoUrl) {
            // бит 0 состояния: изображение загружено
            if (ilt.state and 1 != NO_STATE) {
                val itemView = uploadAvatarHandler.itemView
                val photoIv = itemView.findViewById<ImageView>(R.id.push_image)

                if (photoIv != null) {
                    var bitmap = ilt.bitmap
                    val width = bitmap?.width ?: 0
                    val height = bitmap?.height ?: 0
                    // Centre crop to a square: a 200x100 bitmap gives side 100, x offset
                    // (200-100)/2 = 50 and y offset 0. Square bitmaps are left as they are.
                    if (width != height && bitmap != null) {
                        val artificialFactor = Math.min(width, height)
                        bitmap = Bitmap.createBitmap(bitmap, (width - artificialFactor) / 2, (height - artificialFactor) / 2, artificialFactor, artificialFactor)
                    }

                    if (bitmap != null) {
                        bitmap = bitmap.roundedPercent(0.5f)
                    }

                    // With no bitmap the photo view is hidden, but `setImageBitmap(null)` below
                    // still runs and clears any image it showed before.
                    if (bitmap == null) {
                        photoIv.visibility = View.GONE
                    } else {
                        photoIv.visibility = View.VISIBLE
                        val placeHolderIv = itemView.findViewById<TextView>(R.id.push_image_placeholder)
                        // When bit 2 (value 4) of `state` is set, the placeholder is made
                        // invisible at once with no animation.
                        if (((ilt.state and 4) shr 2) == 1) {
                            if (placeHolderIv != null) {
                                placeHolderIv.visibility = View.INVISIBLE
                            }
                        } else {
                            // Otherwise the photo starts fully transparent and fades to opaque
                            // over 300 ms, and `UiActionRunnable(2, placeholder)` runs when that
                            // fade ends.
                            photoIv.alpha = 0f
                            val viewPropertyAnimator = photoIv.animate()
                            if (viewPropertyAnimator != null) {
                                viewPropertyAnimator.alpha(1.0f).setDuration(300).withEndAction(UiActionRunnable(2, placeHolderIv))
                            }
                            // Any running placeholder animation is cleared first, then the
                            // placeholder fades to transparent over the same 300 ms as the photo
                            // fades in.
                            placeHolderIv?.clearAnimation()
                            placeHolderIv?.animate()?.alpha(0.0f)?.setDuration(300)
                        }

                    }
                    Log.w("CameraAR-ppmvh", "avatar setImageBitmap (ilt.bmp: " + ilt.bitmap + " " + (bitmap?.width ?: 0)
                            + " x " + (bitmap?.height ?: 0) + ")")
                    // The bitmap is set even on the no-animation and null paths, so the view
                    // always shows the last matching result.
                    photoIv.setImageBitmap(bitmap)
                }

            }
        }
    }

    companion object {
        private const val NO_STATE = 0
    }

}
