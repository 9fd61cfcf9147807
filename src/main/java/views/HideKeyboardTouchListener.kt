package views

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import ru.talvomex.mmrs.hideKeyboard

/**
 * A touch outside text fields hides the keyboard; the touch itself goes on as usual.
 */
class HideKeyboardTouchListener(private val activity: Activity) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        activity.hideKeyboard()
        return false
    }
}
