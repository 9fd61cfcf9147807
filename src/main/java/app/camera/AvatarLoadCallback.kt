/*
 * Handles an image load result for the avatar in an upload preview. A result is used only if its
 * url equals the absolute url of the holder's current profile avatar and bit 0 of its state flags
 * is set. The bitmap is center-cropped to a square, passed through roundedPercent(0.5f) and shown
 * in the avatar ImageView. A null bitmap hides the view and shows the text placeholder instead.
 * When bit 2 of the flags is clear, the avatar fades in over 300 ms while the placeholder fades
 * out; otherwise the placeholder is hidden at once.
 */
package app.camera

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import api.model.ImageResult
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.roundedPercent

class AvatarLoadCallback(val owner: UploadPreviewHolder) : (ImageResult) -> Unit {
    override fun invoke(result: ImageResult) {
        val holder = owner
        val viewData = holder.viewData
        val profile = viewData?.profile
        val avatar = profile?.avatar
        // url stays null when viewData, profile or avatar is missing, so the equality check below
        // then matches only a result whose url is also null.
        val url: String? = if (viewData != null && profile != null && avatar != null) {
            avatar.getAbsoluteUrl()
        } else {
            null
        }
        Log.w("CameraAR-uvvh", "ProfileItemData ilt.url: \"" + result.url + "\", url: \"" + url + "\"")
        // A result whose url differs from the holder's current avatar url is dropped without
        // touching any view.
        if (result.url == url) {
            val flags = result.state
            // Bit 0 must be set in the state flags; without it the result is ignored and the views
            // keep their previous state.
            if ((flags and 1) != 0) {
                val view: ImageView? = holder.rootView.findViewById(
                    R.id.upload_example_avatar
                )
                // If the layout has no avatar ImageView, nothing is changed, not even the
                // placeholder.
                if (view != null) {
                    val width: Int
                    val height: Int
                    val source = result.bitmap
                    if (source != null) {
                        width = source.width
                    } else {
                        width = 0
                    }
                    if (source != null) {
                        height = source.height
                    } else {
                        height = 0
                    }
                    // Crops the bitmap to a centered square
                    val squared = if (width != height) {
                        if (source != null) {
                            // Example: a 300 x 200 bitmap gives min 200, x = 50 and y = 0, so the
                            // middle 200 x 200 region is kept.
                            val min = Math.min(width, height)
                            val x = (width - min) / 2
                            Bitmap.createBitmap(source, x, (height - min) / 2, min, min)
                        } else {
                            source
                        }
                    } else {
                        source
                    }
                    // A null source stays null through cropping and rounding, which selects the
                    // hidden-avatar branch below.
                    val rounded = if (squared != null) {
                        squared.roundedPercent(0.5f)
                    } else {
                        null
                    }
                    val placeholder: TextView? = holder.rootView.findViewById(
                        R.id.profile_img_short
                    )
                    if (rounded == null) {
                        view.visibility = View.GONE
                        placeholder?.visibility = View.VISIBLE
                    } else {
                        view.visibility = View.VISIBLE
                        // Bit 2 of the flags marks a bitmap that came from the cache
                        if ((flags and 4) shr 2 != 1) {
                            Log.w(
                                "CameraAR-uvvh",
                                "avatar loaded flags: " + flags + " - WEB"
                            )
                            // Alpha is reset to 0 first so the fade always starts from
                            // transparent, even if the view was already showing an image.
                            view.setAlpha(0f)
                            val animator = view.animate()
                            animator?.alpha(1f)
                            animator?.setDuration(300L)
                            // The placeholder becomes INVISIBLE only when the fade-in ends, while
                            // its own alpha is animated to 0 in parallel.
                            animator?.withEndAction { placeholder?.visibility = View.INVISIBLE }
                            placeholder?.clearAnimation()
                            placeholder?.animate()?.alpha(0f)?.setDuration(300L)
                        } else {
                            Log.w("CameraAR-uvvh", "avatar loaded flags: " + flags + " - CACHE" + if ((flags and 16) > 0) {
                                " RAM"
                            } else {
                                ""
                            })
                            // The cache path skips all animation; bit 4 (value 16) only changes
                            // the log text.
                            placeholder?.visibility = View.INVISIBLE
                        }
                    }
                    val width2: Int
                    val height2: Int
                    if (rounded != null) {
                        width2 = rounded.width
                    } else {
                        width2 = 0
                    }
                    if (rounded != null) {
                        height2 = rounded.height
                    } else {
                        height2 = 0
                    }
                    Log.w("CameraAR-uvvh", "avatar setImageBitmap (ilt.bmp: " + source + " " + width2 + " x " + height2 + ")")
                    // This also runs with a null bitmap, which clears the image of the hidden
                    // view.
                    view.setImageBitmap(rounded)
                }
            }
        }
    }
}
