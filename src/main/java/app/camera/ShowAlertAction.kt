package app.camera

import app.activation.AppConstants
import ru.talvomex.mmrs.postSignalEventDefault

/**
 * Fires the SHOW_ALERT signal through postSignalEventDefault.
 */
val ShowAlertAction: () -> Unit = {
    postSignalEventDefault(AppConstants.SHOW_ALERT, null, 3)
}
