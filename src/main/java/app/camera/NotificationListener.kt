package app.camera

import android.content.DialogInterface
import app.activation.AppConstants
import ru.talvomex.mmrs.postValue

/**
 * "Yes" of the instant-app alert: the own-video feature needs the full app, so this asks the
 * camera screen to offer installing it.
 */
class NotificationListener(private val fragment: OjivaykaFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.hideLoading()
        AppConstants.SHEET_ACTION.postValue()
    }
}
