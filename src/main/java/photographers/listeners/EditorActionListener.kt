package photographers.listeners

import android.app.Activity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import ru.talvomex.mmrs.hideKeyboard

/**
 * The report form's phone field: the keyboard's Done action hides the keyboard.
 */
class EditorActionListener(private val kind: Int) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            (v?.context as? Activity)?.hideKeyboard()
        }
        return false
    }
}
