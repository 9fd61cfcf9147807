package app.camera

import android.view.View
import app.activation.AppConstants
import ru.talvomex.mmrs.postSignalEventDefault

/**
 * Fires the VIEW_CLICK signal through postSignalEventDefault.
 */
val ViewClickAction2: (View) -> Unit = {
    postSignalEventDefault(AppConstants.VIEW_CLICK, null, 3)
}
