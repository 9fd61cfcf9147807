/*
 * Passes each touch to the fragment's gesture detector first, and falls back to the view's own
 * onTouchEvent when there is no detector or it does not consume the event.
 */
package app.camera

import android.view.MotionEvent
import android.view.View

class GestureTouchListener(val owner: OjivaykaFragment) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val detector = owner.gestureDetector
        return (detector != null && detector.onTouchEvent(event) || view.onTouchEvent(event))
    }
}
