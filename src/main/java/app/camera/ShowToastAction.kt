package app.camera

import app.activation.AppConstants
import ru.talvomex.mmrs.postSignalEventDefault

/**
 * Fires the SHOW_TOAST signal through postSignalEventDefault.
 */
val ShowToastAction: () -> Unit = {
    postSignalEventDefault(AppConstants.SHOW_TOAST, null, 3)
}
