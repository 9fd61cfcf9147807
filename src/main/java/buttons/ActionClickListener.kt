package buttons

import android.view.View
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Negative button of a two-button fragment. Action 2 is the save warning of the video preview: it
 * asks the preview to leave without saving ("exit" under the "save warning" request key), then
 * removes the warning.
 */
class ActionClickListener(private val action: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        if (action == 2) {
            val fragment = target as Fragment
            val manager = fragment.parentFragmentManager
            manager.setFragmentResult("save warning", Bundle().apply { putBoolean("save", false); putBoolean("exit", true) })
            manager.popBackStack()
        }
    }
}
