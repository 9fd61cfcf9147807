/*
 * Signals an alert request by calling postValue on AppConstants.SHOW_ALERT.
 */
package app.camera

import app.activation.AppConstants
import ru.talvomex.mmrs.postValue

val ShowAlertAction: () -> Unit = {
    AppConstants.SHOW_ALERT.postValue()
}
