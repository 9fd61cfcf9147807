package app.camera

import android.view.View
import androidx.fragment.app.a_2
import app.camera.ui.CameraBottomSheetDialog
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.isInstantApp

class CameraLongClickListener(
@JvmField val activity: CameraActivity
) :
    View.OnLongClickListener {

    /**
     * The bottom sheet opens only in an instant app. Returning true consumes the long click in
     * every case.
     */
    override fun onLongClick(v: View): Boolean {
        if (isInstantApp(activity)) {
            a_2(activity.p()).apply {
                c("ifVf")
                CameraBottomSheetDialog().W(this)
                }
        }
        return true
    }
}
