/*
 * Feeds each animation frame's value into the blur view as its blur radius, and skips frames whose
 * value is not a Float.
 */
package app.clicks

import android.animation.ValueAnimator
import eightbitlab.com.blurview.BlurView

class BlurAnimationUpdater(private val blurView: BlurView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        (animator.animatedValue as? Float)?.let { blurView.setBlurRadius(it) }
    }
}
