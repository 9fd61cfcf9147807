package app.camera2

import android.app.Activity
import android.view.View
import android.widget.TextView
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString

/**
 * The material hint label of the camera screen; its text is the localized string named after the
 * state (send_material, track_material).
 */
class StateHint(private val activity: Activity) {
    fun show(state: MaterialState) {
        val hint = activity.findViewById<TextView?>(R.id.materialHint) ?: return
        hint.text = getLocalizedString(state.name.lowercase())
        hint.visibility = View.VISIBLE
    }

    fun hide() {
        activity.findViewById<View?>(R.id.materialHint)?.visibility = View.GONE
    }
}
