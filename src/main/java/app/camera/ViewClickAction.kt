package app.camera

import android.view.View
import app.activation.AppConstants
import ru.talvomex.mmrs.postSignalEventDefault

/**
 * Ignores the clicked view and only posts VIEW_CLICKED with true.
 */
object ViewClickAction : (View) -> Unit {
    override fun invoke(it: View) {
        postSignalEventDefault(AppConstants.VIEW_CLICKED, true)

    }
}
