/*
 * Shows a transparent success dialog with the given message on the current activity and returns
 * its DialogManager.DialogHandle, or null when there is no live activity. The handle is built with
 * the theme style id as its first argument. The auto-dismiss timer and the optional restart button
 * share this handle and are both given onTimeout.
 */
package ru.talvomex.mmrs

import app.activation.AlertClickListener
import app.activation.AlertTimerTask
import app.activation.AppConstants
import app.activation.DismissReloadListener
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Timer

/** Shows success modal using custom layout. */
internal class ShowSuccessAlertAction(
    private val message: String,
    private val alertController: DialogManager,
    private val onTimeout: Function0<Unit>
) : Function0<DialogManager.DialogHandle?> {
    /**
     * Fixed at 2.0, so every shown dialog gets a timer that fires after 2000 ms.
     */
    private val timeoutSeconds = 2.0
    private val themeRes = R.style.CustomDialogTheme

    override fun invoke(): DialogManager.DialogHandle? {
        val activity = MyApp.currentActivity?.get() ?: return null
        if (activity.isFinishing) return null

        AppConstants.ALERT_SIGNAL.postValue()
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.alert_success_custom, null)
        dialogView.postInvalidate()
        val titleText = dialogView.findViewById<TextView>(R.id.title)
        val restartButton = dialogView.findViewById<ImageView?>(R.id.alert_restart)
        titleText.text = message
        val dialog = builder.create()
        val listener = alertController.listener
        // Fading happens only when a listener exists and isChecked is true; otherwise the view
        // shows at full opacity immediately.
        if (listener != null && listener.isChecked == true) {
            dialogView.alpha = 0f
            alertController.task?.cancel()
            alertController.task = null
            // The new fade job replaces the cancelled one in task; an activity that is not a
            // FragmentActivity leaves task null and the view transparent.
            alertController.task = (activity as? FragmentActivity)?.lifecycleScope?.launch {
                try {
                    delay(2000)
                    dialogView.animate()
                        .setDuration(300)
                        .alpha(1f)
                        .start()
                } catch (e: Exception) {
                    Log.w("CameraAR-alrt", "Alpha Job cancelException")
                }
            }
        }
        dialog.setView(dialogView)
        dialog.window?.setDimAmount(0f)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
        dialog.setOnDismissListener(DismissReloadListener())
        dialog.show()
        val dialogHandle = DialogManager.DialogHandle(themeRes, dialog)
        if (timeoutSeconds > 0.0) {
            val timer = Timer()
            timer.schedule(
                AlertTimerTask(dialogHandle, onTimeout),
                (timeoutSeconds * 1000).toLong()
            )
        }
        // The restart button is optional in the layout; when it is present, its click gets the
        // same handle and onTimeout as the timer.
        restartButton?.setOnClickListener(AlertClickListener(dialogHandle, onTimeout))
        return dialogHandle
    }
}
