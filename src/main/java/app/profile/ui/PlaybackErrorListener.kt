/*
 * View holder that attaches an item's feedback media URL to the videoProduct player on its first
 * bind only, rendering into textureView. Before attaching, it installs a size listener that sets
 * the video view's ConstraintLayout dimension ratio to the reported video size. textureView and
 * container must be set before bind, and if textureView is null nothing is attached.
 */
package app.profile.ui

import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer

class PlaybackErrorListener(itemView: View) : BaseProfileHolder(itemView) {

    var textureView: TextureView? = null
    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {
        // Once expanded, later binds return at once, so rebinding with another item does not
        // change the video.
        if (expanded) return
        expanded = true

        // A null item, feedback, media or URL, or a missing player view, skips the setup entirely.
        item?.feedbackData?.media?.url?.let { url ->
            container.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoProduct)
                ?.let { videoPlayerControllerView ->
                    textureView?.let { textureView ->
                        videoPlayerControllerView.onVideoSizeListener = { tv, width, height ->
                            Log.w("CameraAR-picvh", "onVideoSizeListener(w: $width, h: $height, tv: $tv)")
                            tv.layoutParams.let {
                                // Layout params of any other type are left unchanged.
                                if (it is ConstraintLayout.LayoutParams) {
                                    // Example: a 1920x1080 video sets the ratio "1920:1080".
                                    it.dimensionRatio = "$width:$height"
                                    // A copy is set so that the new ratio gets applied
                                    val layoutParams = ConstraintLayout.LayoutParams(it)
                                    tv.layoutParams = layoutParams
                                    Log.w(
                                        "CameraAR-picvh",
                                        "onVideoSizeListener(w: $width, h: $height) dimensionRatio: ${it.dimensionRatio}"
                                    )
                                }
                            }
                        }
                        // The size listener is installed before attachVideo, so it is already in
                        // place for any size report that follows the attach.
                        videoPlayerControllerView.attachVideo(textureView, null, url)
                    }
                }
        }
        // This is logged on the first bind even when no video was attached.
        Log.w("CameraAR-picvh", "ACTIVITY fragment onResume configureWithTextureView")
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
