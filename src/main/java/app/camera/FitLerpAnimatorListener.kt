/*
 * When a fit animation ends, snaps the renderer's fitLerp to 1 if the fragment state is compressed
 * and to 0 otherwise. It then re-lays out the renderer and clears the fragment's fadeAnimator
 * reference.
 */
package app.camera

import android.animation.Animator
import cn.garretix.sdk.VideoRenderer

internal class FitLerpAnimatorListener(private val renderer: VideoRenderer, private val fragment: OjivaykaFragment) : Animator.AnimatorListener {
	override fun onAnimationStart(animation: Animator) {}
	
	override fun onAnimationEnd(animation: Animator) {
		renderer.fitLerp = if (fragment.state.compressed) 1f else 0f
		renderer.updateLayoutByFitLerp()
		
		fragment.fadeAnimator = null
	}
	
	override fun onAnimationCancel(animation: Animator) {}
	
	override fun onAnimationRepeat(animation: Animator) {}
}
