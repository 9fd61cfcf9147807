/*
 * Builds and shows an AlertDialog on the current activity when invoked, and returns a
 * DialogManager.DialogHandle for it, or null when no usable activity exists.
 * DialogManager.showDialog passes an instance to runOnMainThreadBlocking, so invoke runs on the
 * main thread. The message, negative button, auto-dismiss timeout and message typeface are applied
 * only when their arguments are set.
 */
package ru.talvomex.mmrs

import app.activation.AlertDismissListener
import app.activation.AlertDismissTask
import app.activation.AppConstants
import app.activation.NegativeButtonListener
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.util.Timer

class AlertDialogCreator(val title: String,
                         val message: String?,
                         val onNegative: (() -> Unit)?,
                         val negativeLabel: String,
                         val cancelable: Boolean,
                         val dialogId: Int,
                         val timeoutSeconds: Double,
                         val typeface: Typeface?,
                         val textSize: Float?): () -> DialogManager.DialogHandle? {
    override operator fun invoke(): DialogManager.DialogHandle? {
        // A missing or collected activity returns null, and so does a finishing one below; then no
        // dialog, signal or handle is made.
        val activity = (MyApp.currentActivity?.get() ?: return null)
        if (activity.isFinishing) {
            return null
        }

        AppConstants.SIGNAL_ALERT_SHOWN.postValue()

        // Initialize a new instance of AlertDialog.Builder
        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog)

        // Set the alert dialog title
        builder.setTitle(title)

        message?.let {
            builder.setMessage(it)
        }

        // The button appears only when onNegative is non-null; otherwise negativeLabel is unused.
        onNegative?.let {
            builder.setNegativeButton(negativeLabel, NegativeButtonListener())
        }

        // when not cancelable, a click outside the dialog doesn't close it
        builder.setCancelable(cancelable)

        // Create the builder
        val dialog: AlertDialog = builder.create()

        //register dismissing of the dialog to inform the callback
        dialog.setOnDismissListener(AlertDismissListener(dialogId, onNegative))

        // show the dialog
        dialog.show()

        // Constructing the handle adds dialogId to DialogManager.shownIds, where it stays until
        // the handle's dismiss().
        val res = DialogManager.DialogHandle(dialogId = dialogId,
            dialog = dialog)

        // start timeout if set
        if (timeoutSeconds > 0.0) {
            // Seconds become milliseconds and are truncated: 2.5 schedules AlertDismissTask after
            // 2500 ms. A zero or negative timeout, such as the default -1.0, sets no timer.
            Timer().schedule(AlertDismissTask(res),
                (timeoutSeconds * 1000).toLong())
        }

        // Runs after show(), when the dialog window holds the message view; textSize is applied
        // only together with a typeface.
        typeface?.let { customTypeface ->
            dialog.window?.findViewById<TextView>(android.R.id.message)?.run {
                this@AlertDialogCreator.textSize?.let { customTextSize ->
                    setTextSize(customTextSize)
                }
                setTypeface(customTypeface)
            }
        }

        //set style to buttons
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(ResourcesCompat.getColor(activity.resources,
            R.color.white,
            null))

        return res
    }
}
