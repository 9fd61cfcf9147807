/*
 * Dialog button handler that runs a success action, and kind 0 also dismisses the dialog.
 */
package app.activation

import android.content.DialogInterface

class DialogConfirmListener(
    private val kind: Int,
    private val onSuccess: (() -> Unit)?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                dialog.dismiss()
                onSuccess?.invoke()
            }

            else -> {
                // Any nonzero kind leaves the dialog open and throws NullPointerException if
                // onSuccess is null.
                onSuccess!!.invoke()
            }
        }
    }
}
