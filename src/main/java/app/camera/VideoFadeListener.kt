/*
 * An animator listener that, when the animation ends, syncs the renderer's lerped rotation and fit
 * layout if the owner still has a slide animator.
 */
package app.camera

import android.animation.Animator
import cn.garretix.sdk.VideoRenderer

class VideoFadeListener(
    private val renderer: VideoRenderer,
    private val owner: OjivaykaFragment
) : Animator.AnimatorListener
{

    override fun onAnimationCancel(animation: Animator) = Unit
    override fun onAnimationRepeat(animation: Animator) = Unit
    override fun onAnimationStart(animation: Animator) = Unit
    override fun onAnimationEnd(animation: Animator) {
        if (owner.slideAnimator != null) {
            renderer.rotateLerp = renderer.rotation.toFloat()
            renderer.updateLayoutByFitLerp()
        }
        // Cleared on each end, so a repeated end skips the renderer update.
        owner.slideAnimator = null
    }

}
