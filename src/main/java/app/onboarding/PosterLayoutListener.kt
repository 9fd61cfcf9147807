package app.onboarding

import android.graphics.Bitmap
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import kotlin.math.abs

/**
 * Positions the overlay text views over the poster image.
 *
 * When the image is relatively wider than the ImageView it is scaled to the view's height and
 * overflows on the left and right; otherwise it is scaled to the view's width and overflows on
 * the top and bottom. The text positions are fractions of the scaled image, shifted by that overflow.
 *
 * @param bitmap    the poster bitmap, used for its dimensions
 * @param imageView the ImageView showing the poster
 * @param text3     first overlay text view
 * @param text3Copy copy of the first text view, placed at the same spot
 * @param text4     second overlay text view, right-aligned to its anchor
 * @param text4Copy copy of the second text view, right-aligned to the same anchor
 */
internal class PosterLayoutListener(
    private val bitmap: Bitmap,
    private val imageView: ImageView,
    private val text3: View,
    private val text3Copy: View,
    private val text4: View,
    private val text4Copy: View
) : ViewTreeObserver.OnGlobalLayoutListener {

    // Poster layout coefficients (fractions of image dimensions)
    private val posterSlide3TopRatio = 0.3107
    private val posterSlide3CenterlineRatio = 0.7042
    private val poster34TopRatio = 0.682
    private val posterSlide4CenterlineRatio = 0.2978

    /**
     * Example: a 1080×1920 view with a 1000×1000 bitmap gives ratios 0.5625 and 1. The image is
     * drawn 1920 wide with offsetX = -420, so text3 gets X = 1920·0.7042 − 420 ≈ 932 and Y =
     * 1920·0.3107 ≈ 597.
     */
    override fun onGlobalLayout() {
        // Size of the scaled image and how far it overflows the ImageView on each side
        var imageDisplayW = imageView.width.toDouble()
        var imageDisplayH = imageView.height.toDouble()
        var imageOffsetX = 0.0
        var imageOffsetY = 0.0
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height

        val ivRatio = imageDisplayW / imageDisplayH
        val bmRatio = bitmapWidth.toDouble() / bitmapHeight

        if (bmRatio > ivRatio) {
            imageDisplayW = imageDisplayH / bitmapHeight * bitmapWidth
            // This is negative when the image overflows, and abs() below turns it into the hidden
            // amount to subtract.
            imageOffsetX = (imageView.width - imageDisplayW) / 2
        } else {
            imageDisplayH = imageDisplayW / bitmapWidth * bitmapHeight
            imageOffsetY = (imageView.height - imageDisplayH) / 2
        }

        val slide3TopY = (imageDisplayH * posterSlide3TopRatio - abs(imageOffsetY)).toFloat()
        val slide3TopX = (imageDisplayW * posterSlide3CenterlineRatio - abs(imageOffsetX)).toFloat()
        text3.translationX = slide3TopX
        text3.translationY = slide3TopY
        text3Copy.translationX = slide3TopX
        text3Copy.translationY = slide3TopY

        val bottomSlideBottomY = (imageDisplayH * poster34TopRatio - abs(imageOffsetY)).toFloat()
        val bottomSlideRightX =
            (imageDisplayW * posterSlide4CenterlineRatio - abs(imageOffsetX)).toFloat()
        // Subtracting the view's width puts its right edge on the anchor. Before the view is
        // measured its width is 0, and the left edge sits there instead.
        text4.translationX = bottomSlideRightX - text4.width
        text4.translationY = bottomSlideBottomY
        text4Copy.translationX = bottomSlideRightX - text4Copy.width
        text4Copy.translationY = bottomSlideBottomY
    }
}
