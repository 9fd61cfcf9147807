/*
 * Click handler that closes the given dialog first, then runs the optional confirm action if one
 * was passed.
 */
package app.activation

import android.view.View
import ru.talvomex.mmrs.DialogManager.DialogHandle

class AlertClickListener(
    private val alert: DialogHandle,
    private val onConfirm: (() -> Unit)?
) : View.OnClickListener {

    override fun onClick(view: View) {
        alert.dismiss()
        onConfirm?.invoke()
    }
}
