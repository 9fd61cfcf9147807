package app.camera.ui

import app.activation.AppConstants
import ru.talvomex.mmrs.CameraArUtilsKt

/**
 * Posts the sheet-action signal with no payload.
 */
object EventLogLambda : Function0<Unit> {
    override fun invoke()
    {
        CameraArUtilsKt.postSignalEventDefault(
            AppConstants.SHEET_ACTION,
            null,
            3
        )
    }
}
