package clicks

import android.view.View
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * Positive button of a two-button fragment. Index 2 is the save warning of the video preview:
 * it asks the preview to save and leave ("save", "exit" under the "save warning" request key),
 * then removes the warning.
 */
class IndexedClickListener(private val index: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        if (index == 2) {
            val fragment = target as Fragment
            val manager = fragment.parentFragmentManager
            manager.setFragmentResult("save warning", Bundle().apply { putBoolean("save", true); putBoolean("exit", true) })
            manager.popBackStack()
        }
    }
}
