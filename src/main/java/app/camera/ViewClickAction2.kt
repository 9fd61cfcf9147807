/*
 * Ignores the clicked view and calls postValue on AppConstants.VIEW_CLICK.
 */
package app.camera

import android.view.View
import app.activation.AppConstants
import ru.talvomex.mmrs.postValue

val ViewClickAction2: (View) -> Unit = {
    AppConstants.VIEW_CLICK.postValue()
}
