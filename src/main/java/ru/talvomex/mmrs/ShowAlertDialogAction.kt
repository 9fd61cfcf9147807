/*
 * Builds and shows a standard AlertDialog on the current activity and returns a
 * DialogManager.DialogHandle tagged with resultCode. It returns null when there is no live
 * activity. The title, the message and each button are added only when their text is non-null, and
 * positive and negative clicks go to their own callbacks. After show, both buttons are recoloured
 * black.
 */
package ru.talvomex.mmrs

import app.activation.AlertIdDismissListener
import app.activation.AppConstants
import app.activation.DialogActionListener
import app.activation.DialogConfirmListener
import android.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

/** Displays standard modal alert with optional buttons. */
internal class ShowAlertDialogAction(
    private val alertController: DialogManager,
    private val title: String?,
    private val message: String?,
    private val positiveText: String?,
    private val negativeText: String?,
    private val cancelable: Boolean,
    private val resultCode: Int,
    private val positiveCallback: Function0<Unit>,
    private val negativeCallback: Function0<Unit>,
) : Function0<DialogManager.DialogHandle?> {

    override fun invoke(): DialogManager.DialogHandle? {
        // Returns null without showing anything when the activity reference is gone or the
        // activity is finishing.
        val activity = MyApp.currentActivity?.get() ?: return null
        if (activity.isFinishing) return null

        AppConstants.ALERT_SIGNAL.postValue()
        val builder = AlertDialog.Builder(alertController.context)
        title?.let(builder::setTitle)
        message?.let(builder::setMessage)
        positiveText?.let { text ->
            builder.setPositiveButton(text, DialogActionListener(0, positiveCallback))
        }
        negativeText?.let { text ->
            builder.setNegativeButton(text, DialogConfirmListener(0, negativeCallback))
        }
        builder.setCancelable(cancelable)
        val dialog = builder.create()
        dialog.show()
        // The dismiss listener is set after show and keyed by the same resultCode that the
        // returned handle carries.
        dialog.setOnDismissListener(AlertIdDismissListener(resultCode))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
            ResourcesCompat.getColor(alertController.context.resources, R.color.black, null)
        )
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(
            ResourcesCompat.getColor(alertController.context.resources, R.color.black, null)
        )
        return DialogManager.DialogHandle(resultCode, dialog)
    }
}
