package app.listeners

import android.animation.ValueAnimator
import androidx.media3.ui.b_2
import cn.garretix.sdk.VideoRenderer

/**
 * Action 0 expects a b_2 target; any other action expects a VideoRenderer.
 */
class AnimatorDispatchListener(
    val action: Int,
    val target: Any
): ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(
        animator: ValueAnimator
    ) {
        when (action) {
            0 -> {
                val overlayView = this.target as b_2
                // The cast is unchecked, so the animator for action 0 must produce Float values,
                // e.g. one built with ValueAnimator.ofFloat.
                overlayView.F = animator.animatedValue as Float
                overlayView.invalidate(overlayView.a)
            }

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
