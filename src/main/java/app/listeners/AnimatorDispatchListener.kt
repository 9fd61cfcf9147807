package app.listeners

import android.animation.ValueAnimator
import cn.garretix.sdk.VideoRenderer

/**
 * Every action expects a VideoRenderer target (action 0, which drove a media3 time bar through
 * its library-internal members, is gone).
 */
class AnimatorDispatchListener(
    val action: Int,
    val target: Any
): ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(
        animator: ValueAnimator
    ) {
        when (action) {
            else -> {
                val renderer = this.target as VideoRenderer
                val progress = animator.animatedValue
                // Non-Float values leave the renderer unchanged instead of throwing.
                val progressValue = (progress as? Float)
                if (progressValue != null) {
                    renderer.rotateLerp = progressValue
                    renderer.updateLayoutByFitLerp()
                }
            }
        }
    }
}
