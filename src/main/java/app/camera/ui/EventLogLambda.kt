/*
 * Posts the SHEET_ACTION event with no payload each time it is invoked.
 */
package app.camera.ui

import app.activation.AppConstants
import ru.talvomex.mmrs.postValue

object EventLogLambda : Function0<Unit> {
    override fun invoke()
    {
        AppConstants.SHEET_ACTION.postValue()
    }
}
