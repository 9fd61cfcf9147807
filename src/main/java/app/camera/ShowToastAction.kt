/*
 * Signals a toast request by calling postValue on AppConstants.SHOW_TOAST.
 */
package app.camera

import app.activation.AppConstants
import ru.talvomex.mmrs.postValue

val ShowToastAction: () -> Unit = {
    AppConstants.SHOW_TOAST.postValue()
}
