/*
 * When the slide animation ends, sets the renderer's rotateLerp to its current rotation and
 * re-lays it out. This happens only while the fragment still holds a slideAnimator, and the
 * reference is then cleared in every case.
 */
package app.camera

import android.animation.Animator
import cn.garretix.sdk.VideoRenderer

internal class RotateLerpAnimatorListener(private val renderer: VideoRenderer, private val fragment: OjivaykaFragment) : Animator.AnimatorListener {
	override fun onAnimationStart(animation: Animator) {}
	
	override fun onAnimationEnd(animation: Animator) {
		fragment.slideAnimator?.let {
			renderer.rotateLerp = renderer.rotation.toFloat()
			renderer.updateLayoutByFitLerp()
		}
		
		fragment.slideAnimator = null
	}
	
	override fun onAnimationCancel(animation: Animator) {}
	
	override fun onAnimationRepeat(animation: Animator) {}
}
