/*
 * Every button, whatever aWhich is, posts DIALOG_BUTTON_CLICKED without a value, then hides the
 * owner's loading state.
 */
package app.camera

import android.content.DialogInterface
import app.activation.AppConstants
import ru.talvomex.mmrs.postValue

class DialogClickListener(val owner: OjivaykaFragment): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, aWhich: Int) {
        AppConstants.DIALOG_BUTTON_CLICKED.postValue()
        owner.hideLoading()
    }
}
