package app.listeners

import android.animation.Animator
import android.view.View

/**
 * A control that plays its animation: when started by DispatchRunnable(2) or tapped through
 * ActionClickListener(2).
 */
open class AnimatedControl(val animator: Animator) {
    companion object {
        fun handleClick(control: AnimatedControl, view: View?) {
            control.animator.start()
        }
    }
}
