/*
 * Hides the blur view when its animation ends; the start, cancel and repeat callbacks do nothing.
 */
package app.clicks

import android.animation.Animator
import android.view.View
import eightbitlab.com.blurview.BlurView

class BlurHideListener(private val blurView: BlurView) : Animator.AnimatorListener {
    override fun onAnimationStart(animator: Animator) {}
    override fun onAnimationEnd(animator: Animator) {
        // INVISIBLE, unlike GONE, keeps the view's space in the layout.
        blurView.visibility = View.INVISIBLE
    }
    override fun onAnimationCancel(animator: Animator) {}
    override fun onAnimationRepeat(animator: Animator) {}
}
