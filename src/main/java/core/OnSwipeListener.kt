package core

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * Calls [onSwipeDown] with the view when a touch moves down by more than 100 dp between press and
 * release (the pull-to-reload gesture). Touches are not consumed, so scrolling works as before.
 */
@SuppressLint("ClickableViewAccessibility")
fun View.setOnSwipeListener(onSwipeDown: (View) -> Unit) {
    var startY = 0f
    setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> startY = event.y
            MotionEvent.ACTION_UP -> {
                if (event.y - startY > 100f * v.resources.displayMetrics.density) onSwipeDown(v)
            }
        }
        false
    }
}
