/*
 * A Runnable that does one deferred UI action chosen by the companion constants. Code 0 advances a
 * controls layout manager by 2. Codes 1 and 2 hide a view group or a text view. Any other code
 * fades a renderer's alpha up to 1 through ValueAnimationUpdater.
 */
package app.listeners

import android.animation.ValueAnimator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.camera3.ZodiakRenderer

class UiActionRunnable(private val actionId: Int = 0, private val target:Any):Runnable {
    override fun run() {
        when(actionId){
            CLOSE_PUSH_PROFILE -> {
                (target as ControlsLayoutManager).advanceProgress(2)
            }

          // INVISIBLE hides the group but keeps its layout space, so nearby views do not shift.
          CLOSE_QR_CODE_IMAGE_PREVIEW -> {
                (target as ViewGroup).run{
                    visibility = View.INVISIBLE
                }
            }

            CLOSE_QR_CODE_EXPIRED -> {
                 (target as TextView?)?.run{
                     visibility = View.INVISIBLE
                }
            }

            else -> {
                (target as ZodiakRenderer).run {
                    Log.w("CameraAR-zr", "showEffect")
                    // The fade starts from the current alpha, so an effect that is already partly
                    // visible does not jump. Over 700 ms, each frame is passed to the EFFECT
                    // updater.
                    ValueAnimator.ofFloat(alpha, 1F).apply {
                        addUpdateListener(ValueAnimationUpdater(ValueAnimationUpdater.EFFECT, this@run))
                        setDuration(700)
                        start()
                    }
                }
            }

        }
    }

    companion object {
        const val CLOSE_PUSH_PROFILE = 0
        const val CLOSE_QR_CODE_IMAGE_PREVIEW = 1
        const val CLOSE_QR_CODE_EXPIRED = 2
        /**
         * No branch checks 3 explicitly. It and any code outside 0–2 fall into the else branch.
         */
        const val SHOW_EFFECT = 3
    }
}
