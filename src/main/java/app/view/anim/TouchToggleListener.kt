/*
 * Touch listener that switches the controller between visible and invisible on each finger lift,
 * keeping its hidden flag in step.
 */
package app.view.anim

import android.view.MotionEvent
import android.view.View
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer

class TouchToggleListener(val controller: VideoPlayerControllerViewPlusMediaPLayer) : View.OnTouchListener{
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // touch to toggle visibility
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
            if (controller.hidden) {
                controller.hidden = false
                controller.visibility = View.VISIBLE // 0
            } else {
                controller.hidden = true
                controller.visibility = View.INVISIBLE // 4
            }
        }

        // Returns true for every event, so down and move events are consumed as well.
        return true
    }
}
