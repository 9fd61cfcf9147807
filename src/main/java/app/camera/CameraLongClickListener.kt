/*
 * Opens a bottom sheet dialog on long press, but only in the instant app; the long press is always
 * consumed.
 */
package app.camera

import android.view.View
import app.camera.ui.CameraBottomSheetDialog
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.isInstantApp

class CameraLongClickListener(
@JvmField val activity: CameraActivity
) :
    View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        if (activity.isInstantApp) {
            activity.supportFragmentManager.beginTransaction().apply {
                // The transaction goes on the back stack, so pressing back reverses it; show()
                // adds the dialog with a null tag and commits.
                addToBackStack("ifVf")
                CameraBottomSheetDialog().show(this, null)
                }
        }
        // Returns true even when nothing was shown, so no click follows the long press.
        return true
    }
}
