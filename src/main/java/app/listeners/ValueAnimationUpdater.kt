/*
 * An animator update listener that copies each frame's value into a target chosen by code. It sets
 * the alpha of three views, a video renderer's fitLerp followed by a layout update, an obj
 * renderer's uniform scale, or a zodiac renderer's alpha for EFFECT and any other code.
 */
package app.listeners

import android.animation.ValueAnimator
import app.camera3.ZodiakRenderer
import cn.garretix.sdk.VideoRenderer
import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer

class ValueAnimationUpdater(private val actionId: Int = 0, private val target: Any) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            when (actionId) {
                ALPHA -> {
                    (target as ControlsLayoutManager).run {
                        // The hard cast assumes an animator built with ofFloat; any other value
                        // type throws.
                        val value = valueAnimator.animatedValue as Float
                        topView?.alpha = value
                        middleView?.alpha = value
                        bottomView?.alpha = value
                    }
                }
                VIDEO_RENDERER -> {
                    (target as VideoRenderer).run {
                        // A value that is not a Float returns early, leaving fitLerp unchanged and
                        // skipping the layout update.
                        this.fitLerp = (valueAnimator.animatedValue as? Float) ?: return
                        updateLayoutByFitLerp()
                    }
                }

                OBJ_RENDERER -> {
                    (target as ObjRenderer).run {
                        ObjRenderer.debugMode
                        // The chained copy sets x, y and z to the same value, so the object scales
                        // evenly.
                        transform.scale[0] = valueAnimator.animatedValue as Float
                        transform.scale[1] = transform.scale[0]
                        transform.scale[2] = transform.scale[1]
                    }
                }
                else -> {
                    (target as ZodiakRenderer).alpha = (valueAnimator.animatedValue as? Float) ?: return
                }
            }
        }

        companion object {
            const val ALPHA = 0
            const val VIDEO_RENDERER = 1
            const val OBJ_RENDERER = 2
            const val EFFECT = 3
    }
}
