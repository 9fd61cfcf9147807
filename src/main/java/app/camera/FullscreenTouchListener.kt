/*
 * Any touch on the view sets the fullscreen activity's restartTimer flag, and the event is
 * consumed.
 */
package app.camera

import android.view.MotionEvent
import android.view.View
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoActivity

class FullscreenTouchListener(
@JvmField val activity: FullscreenVideoActivity
) :
    View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        activity.restartTimer = true
        return true
    }
}
