/*
 * Applies image-load results to a HeaderViewHolder's avatar. A result is used only when its url
 * equals the holder's itemHash, and only when bit 1 of its state is set. A non-square bitmap is
 * center-cropped to a square and then rounded. The code then chooses between the image view and
 * the initials text view, and bit 4 of the state picks a fade-in or an immediate swap.
 */
package app.profile.ui

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import api.model.ImageResult
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.roundedPercent
import kotlin.math.min

class AvatarImageObserver ( private val holder: HeaderViewHolder) : (ImageResult) -> Unit {
    override fun invoke(ilt: ImageResult) {
        val url = holder.itemHash
        Log.w("CameraAR-pi", "ProfileItemData ilt.url: \"${ilt.url}\", url: \"$url\"")
        // The holder sets itemHash before it asks for a load, so a late result for an earlier
        // avatar fails this check and is ignored.
        if (ilt.url != url)
            return
        val state = ilt.state
        if ((state and 1) != 0) {
            val avatarImageView: ImageView? = holder.container.findViewById(R.id.avatarImageView)
            if (avatarImageView != null) {
                val bitmap =
                    ilt.bitmap?.let { bm ->
                        // Корекция под формат квадрата для центрированной отрисовки битмапа.
                        val width = bm.width
                        val height = bm.height
                        // Worked example: a 200 x 100 bitmap gives size 100, x 50 and y 0, which
                        // keeps the middle 100 x 100 square.
                        if (width != height) {
                            val size = min(width, height)
                            val x = (width - size) / 2
                            val y = (height - size) / 2
                            Bitmap.createBitmap(
                                bm,
                                x, y,
                                size, size
                            )
                        } else
                            bm
                    }?.roundedPercent(0.5f)
                val textView = holder.itemView.findViewById<TextView?>(R.id.avatarTextView)
                if (bitmap == null) {
                    avatarImageView.visibility = View.GONE
                    textView?.visibility = View.VISIBLE
                }
                else {
                    avatarImageView.visibility = View.VISIBLE
                    val cache = ((state and 4) shr 2) == 1
                    // When bit 4 is clear, the image fades in over 300 ms from full transparency
                    // while the initials fade out over the same time.
                    if (!cache) {
                        Log.w(
                            "CameraAR-pihvh",
                            "avatar loaded flags: $state - WEB"
                        )
                        avatarImageView.alpha = 0f
                        val animator = avatarImageView.animate()
                        animator?.alpha(1f)
                        animator?.duration = 300
                        animator?.withEndAction {
                            textView?.let { }
                        }
                        textView?.let {
                            it.clearAnimation()
                            it.animate().alpha(0f).duration = 300
                        }
                    } else {
                        Log.w(
                            "CameraAR-pihvh",
                            "avatar loaded flags: $state - CACHE${if ((state and 0x10) > 0) " RAM" else ""}"
                        )
                        // When bit 4 is set, the initials are hidden at once but keep their space
                        // in the layout.
                        textView?.visibility = View.INVISIBLE
                    }
                }
                Log.w(
                    "CameraAR-pihvh",
                    "avatar setImageBitmap (ilt.bmp: ${ilt.bitmap} ${bitmap?.width ?: 0} x ${bitmap?.height ?: 0})"
                )
                // This runs in every branch under bit 1, so a null bitmap also clears the image
                // view.
                avatarImageView.setImageBitmap(bitmap)
            }
        }
    }
}
