/*
 * Once a video is prepared, starts it, fades it in and applies the mute setting. It then builds a
 * scale Matrix for the TextureView from the view's and the video's aspect ratios. The media type
 * of the page's first media entry picks the layout: a plain fill, half the video width or half the
 * video height. The matrix is applied to the view last, after the optional callback.
 */
package app.gallery.video

import android.graphics.Matrix
import android.media.MediaPlayer
import android.util.Log
import android.view.TextureView

class VideoPreparedListener(
    private val videoPath: String,
    private val adapter: GalleryPagerAdapter,
    private val videoView: TextureView,
    private val holder: PreviewPlayer,
    private val position: Int,
    private val onPreparedCallback: ((MediaPlayer) -> Any)?,
) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(mediaPlayer: MediaPlayer) {
        Log.w("CameraAR-gipa", "mediaPLayer.setOnPreparedListener enter videoPath: \"" + videoPath + "\"")
        GalleryPagerAdapter.fadeView(videoView, 1.0f, 400L)
        mediaPlayer.start()
        // State 2 must be set before setVideoVolume, which returns early below state 2.
        holder.playbackPosition = 2
        adapter.setVideoVolume(position, adapter.items[position].isMuted)

        var videoWidth = mediaPlayer.videoWidth.toFloat()
        var videoHeight = mediaPlayer.videoHeight.toFloat()
        val viewWidth = videoView.width.toFloat()
        val viewHeight = videoView.height.toFloat()
        // k is the view's width over its height. K below is the same ratio for the video.
        val k = viewWidth / viewHeight
        // Complete missing or implausible video dimensions from the view's aspect ratio
        if (videoWidth <= 0 && videoHeight > 0 || (videoWidth < 64 && videoHeight > 0)) {
            // For example, a video reported as 0x1080 in a 1080x1620 view gets a width of 720.
            videoWidth = videoHeight * k
        } else if (videoWidth > 0 && videoHeight <= 0) {
            videoHeight = videoWidth / k
        } else if (videoWidth <= 0 && videoHeight <= 0) {
            // With no size at all, the longer view side gets 1024. A 1080x1620 view gives
            // 682.7x1024, so K equals k and a fill page is scaled by 1.
            if (videoView.width > videoView.height) {
                videoHeight = 1024f / k
                videoWidth = 1024f
            } else {
                videoWidth = 1024f * k
                videoHeight = 1024f
            }
        }

        val K = videoWidth / videoHeight
        val tr = Matrix()

        // This requires fullModel, arMap and mediaTable. Pages exist only for the arMap entries the
        // gallery row did not skip (marker and first media present), so the page position indexes
        // those entries, not arMap itself.
        val savedModel = adapter.items[position].fullModel!!
        val shownEntries = savedModel.arMap!!.filter { entry ->
            savedModel.mediaTable?.getOrNull(entry.markerId) != null &&
                savedModel.mediaTable?.getOrNull(entry.mediaContent.firstOrNull() ?: -1) != null
        }
        val mediaIndex = shownEntries[position].mediaContent[0]
        val bmType = savedModel.mediaTable!![mediaIndex].type
        // The media-type branches below use the player's raw dimensions, not the completed ones
        // above.
        var fillRatio: Float
        // This is the upper limit, in pixels, for the scaled video width in the fill branch.
        val windowWidth = 1920f
        val viewWidth2 = videoView.width
        val viewHeight2 = videoView.height
        val videoWidth2 = mediaPlayer.videoWidth
        val videoHeight2 = mediaPlayer.videoHeight
        if (bmType != 11 && bmType != 5) {
            if (bmType != 10 && bmType != 4) {
                // Fill the view, scaling at most to the window width
                if (K > k) {
                    // For example, view 1080x1620 and video 1920x1080 give 2.67. The resulting
                    // 2880 width is capped at 1920, so sx is about 1.78 around x 540.
                    fillRatio = K / k
                    val fillSize = Math.min(viewWidth2 * fillRatio, windowWidth)
                    val dv = fillSize / viewWidth2
                    val px = viewWidth2 * 0.5f
                    Log.w(
                        "CameraAR-gipa",
                        "GALLERY-VIDEO-FILL(video.size: " + videoWidth + "x" + videoHeight + ", view.size: " + videoView.width + "x" + videoView.height + ") k = " + K + ", K = " + k + "\n[sx: " + dv + ", sy: 1, px: " + px + "), py: 0]\nTextureView.width / height: [" + viewWidth2 + " / " + viewHeight2 + "]\nvideo.w / H: [" + videoWidth + " / " + videoHeight + "] scaledVideoWidth: " + fillSize
                    )
                    tr.setScale(dv, 1f, px, 0f)
                } else {
                    // Here the video is taller than the view relative to its width, so y is scaled
                    // by k/K about the center. For example, view 1080x1620 and video 1080x1920
                    // give sy of about 1.19 around (540, 810).
                    val px = viewWidth * 0.5f
                    val py = viewHeight * 0.5f
                    fillRatio = k / K
                    val dv = fillRatio
                    Log.w(
                        "CameraAR-gipa",
                        "GALLERY-VIDEO-FILL2(video.size: " + videoWidth + "x" + videoHeight + ", view.size: " + viewWidth2 + "x" + viewHeight2 + ") k = " + K + ", K = " + k + "\n[sx: 1, sy: " + dv + ", px: " + px + "), py: " + py + "]\nTextureView.width / height: [" + viewWidth2 + " / " + viewHeight2 + "]\nvideo.w / H: [" + videoWidth + " / " + videoHeight + "]"
                    )
                    tr.setScale(1f, dv, viewWidth * 0.5f, viewHeight * 0.5f)
                }
            } else {
                // Media types 10 and 4: half of the video width is shown
                fillRatio = videoWidth2 * 0.5f / videoHeight2
                // For example, a 1920x1080 video gives 0.89. In a 1080x1620 view (k about 0.67), x
                // is scaled by about 2.67 around x 720.
                if (fillRatio > k) {
                    tr.setScale(2 * fillRatio / k, 1f, fillRatio / k * 0.5f * viewWidth2, 0f)
                } else {
                    // Otherwise x is doubled and y is scaled by k/fillRatio, pivoting at half the
                    // view height times that factor.
                    val dv = k / fillRatio
                    tr.setScale(2f, dv, 0f, viewHeight2 * (0.5f * dv))
                }
            }
        } else {
            // Media types 11 and 5: half of the video height is shown
            fillRatio = videoWidth2 * 2f / videoHeight2
            // For example, a 1080x1920 video gives 1.125. In a 1080x1620 view, x scales by about
            // 1.69 and y by 2, around x 911.
            if (fillRatio > k) {
                val dv = fillRatio / k
                tr.setScale(dv, 2f, viewWidth2 * (0.5f * dv), 0f)
            } else {
                // Otherwise y is scaled by 2k/fillRatio with x unchanged, pivoting at half the
                // view height times k/fillRatio.
                tr.setScale(1f, 2 * k / fillRatio, 0f, k / fillRatio * 0.5f * viewHeight2)
            }
        }
        // The callback runs only when one was given, and before the matrix is applied to the view.
        onPreparedCallback?.invoke(mediaPlayer)
        videoView.setTransform(tr)
        Log.w("CameraAR-gipa", "mediaPLayer.setOnPreparedListener exit videoPath: \"" + videoPath + "\"")
    }
}
