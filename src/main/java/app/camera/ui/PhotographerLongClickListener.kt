package app.camera.ui

import android.view.View
import androidx.activity.ComponentActivity

/**
 * A long press on the photographer label opens the photographer link, as a tap on its container
 * does once the sheet is dismissed.
 */
class PhotographerLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val activity = view.context as? ComponentActivity ?: return false
        OpenPhotographerLambda(activity).invoke()
        return true
    }
}
