/*
 * Applies a finished avatar load to a profile list row. invoke ignores any result whose url
 * differs from the holder's profileName or whose state lacks bit 0. Otherwise it center-crops the
 * bitmap to a square and rounds it. It then either shows the image, fading it in while fading out
 * the avatar text view, or hides the image and shows the text view when there is no bitmap. The
 * image view is looked up under profile.container, while the text view is looked up under
 * profile.itemView.
 */
package app.profile.ui

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import api.model.ImageResult
import ru.talvomex.mmrs.profiles.ProfilesItemViewHolder
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.roundedPercent
import kotlin.math.min

internal class AvatarLoadCallback(
    private val profile: ProfilesItemViewHolder,
) : (ImageResult) -> Unit {

    override fun invoke(res: ImageResult) {
        Log.w(
            "CameraAR-pi",
            "ProfileItemData ilt.url: \"" + res.url +
                    "\", url: \"" + profile.profileName + "\""
        )
        // A result for any name other than the one the holder shows now is dropped, so a late load
        // cannot overwrite another profile's avatar.
        if (res.url == profile.profileName) {
            // Bit 0 of state must be set before anything is touched; other results leave the views
            // as they are.
            if ((res.state and 1) != 0) {
                profile.container.findViewById<ImageView>(R.id.avatarImageView)?.also {
                    var b = res.bitmap?.let { r ->
                        if (r.width == r.height) r
                        else {
                            // Center crop to the shorter side: a 200 x 100 bitmap gives a side of
                            // 100, x offset (200 - 100) / 2 = 50 and y offset 0. A square bitmap
                            // is used as is.
                            Bitmap.createBitmap(
                                r, (r.width - min(r.width, r.height)) / 2,
                                (r.height - min(r.width, r.height)) / 2,
                                min(r.width, r.height),
                                min(r.width, r.height)
                            )
                        }
                    }

                    b = b?.run {
                        // With 0.5f the rounding is applied to the already square bitmap; b stays
                        // null when the result carried no bitmap.
                        this.roundedPercent(0.5f)
                    }

                    val pressed = profile.itemView.findViewById<TextView>(R.id.avatarTextView)
                    // With no bitmap the image view collapses and the text view takes its place.
                    if (b == null) {
                        it.visibility = View.GONE
                        pressed?.visibility = View.VISIBLE
                    } else {
                        it.visibility = View.VISIBLE
                        // bit 2 set: show at once, without fading in
                        if ((res.state and 4) shr 2 != 1) {
                            Log.w(
                                "CameraAR-pivh",
                                "avatar loaded flags: ${res.state} - fade"
                            )
                            // Alpha is reset to 0 before animating, so the 300 ms fade always
                            // starts from transparent even if the view was visible before.
                            it.alpha = 0f
                            it.animate()?.run {
                                alpha(1f)
                                duration = 300
                                withEndAction(
                                    ViewActionRunnable(
                                        pressed, 2
                                    )
                                )
                            }
                            // Any running animation on the text view is cleared first, so it fades
                            // out over the same 300 ms as the image fades in.
                            pressed?.run {
                                clearAnimation()
                                animate().alpha(0f).duration = 300
                            }
                        } else {
                            Log.w(
                                "CameraAR-pivh",
                                "avatar loaded flags: ${res.state}"
                            )
                            // INVISIBLE rather than GONE keeps the text view's space in the
                            // layout.
                            pressed?.visibility = View.INVISIBLE
                        }
                    }

                    if (b != null)
                        Log.w(
                            "CameraAR-pi",
                            "avatar setImageBitmap (ilt.bmp: ${res.bitmap} " +
                                    "${b.width} x ${b.height})"
                        ) else
                        Log.w(
                            "CameraAR-pi",
                            "avatar setImageBitmap (ilt.bmp: ${res.bitmap} " +
                                    "${b?.width ?: 0} x ${b?.height ?: 0})"
                        )

                    // This runs for both branches, so a null b also clears any image the view held
                    // before.
                    it.setImageBitmap(b)
                }
            }
        }
    }
}
