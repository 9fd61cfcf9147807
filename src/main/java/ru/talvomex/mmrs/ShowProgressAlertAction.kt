/*
 * Builds a transparent, undimmed progress dialog from a custom layout on the current activity and
 * returns a DialogManager.ProgressDialog wrapping its bar, label and dialog, or null without a
 * live activity. Fade-in is coordinated through the DialogManager's listener and task fields: the
 * running fade coroutine is kept in task so the next alert can cancel it. A positive
 * timeoutSeconds schedules a Timer that dismisses the dialog and then calls onTimeout.
 */
package ru.talvomex.mmrs

import app.activation.AppConstants
import app.activation.DismissRefreshListener
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.view.RocketView
import java.util.Timer

/** Presents a progress dialog, optionally fading it in after a delay. */
internal class ShowProgressAlertAction(
    private val alertController: DialogManager,
    private val title: String,
    private val message: String?,
    private val progressMax: Int,
    private val timeoutSeconds: Double,
    private val onTimeout: Function0<Unit>
) : Function0<DialogManager.ProgressDialog?> {
    override fun invoke(): DialogManager.ProgressDialog? {
        val activity = MyApp.currentActivity?.get() ?: return null
        if (activity.isFinishing) return null

        AppConstants.ALERT_SIGNAL.postValue()
        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.alert_progress_custom, null)
        dialogView.postInvalidate()
        val background = dialogView.background
        val layoutParams = dialogView.layoutParams
        Log.w("CameraAR-alrt", "displayCustomProgressAlert view: ${dialogView}, view.background: ${background}, view.layoutParams = $layoutParams, view.tag: ${dialogView.tag}")
        val dialog = builder.create()
        val listener = alertController.listener
        var alphaJob: Job? = null
        // The fade path runs when there is no listener, when its isChecked is still null, or when
        // it is true; only isChecked == false shows the view at full opacity at once. An earlier
        // fade job is cancelled first so it cannot keep changing opacity.
        if (listener == null || listener.isChecked == null || listener.isChecked == true) {
            dialogView.alpha = 0f
            alertController.task?.cancel()
            alertController.task = null
            // The coroutine lives in the activity's lifecycleScope; an activity that is not a
            // FragmentActivity gets no job, and the view stays transparent.
            alphaJob = (activity as? FragmentActivity)?.lifecycleScope?.launch {
                try {
                    delay(2000)
                    dialogView.animate()
                        .setDuration(300)
                        .alpha(1f)
                        .start()
                    val l = alertController.listener
                    if (l != null) {
                        var checked: Boolean?
                        // Wait until a result is known or the activator is ready.
                        while (true) {
                            // Polls every 100 ms until isChecked becomes non-null or isReady is
                            // set; if neither happens, the loop ends only on cancellation.
                            checked = l.isChecked
                            if (checked != null || l.isReady) break
                            delay(100)
                        }
                        val check = checked ?: false
                        // The views are adjusted only while still not ready. When checked is true,
                        // the rocket is shown at 75% scale and the QR view is hidden. When checked
                        // is false, the rocket is hidden and the QR view is shown.
                        if (!l.isReady) {
                            val rocket = dialogView.findViewById<RocketView>(R.id.rocket)
                            if (rocket != null) {
                                rocket.visibility = if (check) View.VISIBLE else View.GONE
                                rocket.scaleX = 0.75f
                                rocket.scaleY = 0.75f
                                val qr = dialogView.findViewById<View>(R.id.qrView)
                                if (qr != null) qr.visibility = if (check) View.INVISIBLE else View.VISIBLE
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Cancellation of the job arrives here as an exception and is only logged.
                    Log.w("CameraAR-alrt", "Alpha Job cancelException")
                }
            }
            // alertController.task holds the fade job, so the next alert can cancel it.
            alertController.task = alphaJob
        }
        dialog.setView(dialogView)
        // No dimming and a fully transparent window background leave only the inflated layout
        // visible.
        dialog.window?.setDimAmount(0f)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
        dialog.setOnDismissListener(DismissRefreshListener())
        // A failing show is logged, and execution continues to build the handle.
        try {
            dialog.show()
            dialog.setCancelable(false)
            Log.w("CameraAR-alrt", "show SUCCESS")
        } catch (e: Exception) {
            Log.e("CameraAR-alrt", "show error:  $e")
        }

        // The views are looked up on the dialog, whose content view is installed by show.
        val titleText = dialog.findViewById<TextView>(R.id.title)
        titleText.text = title
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progress_bar)
        val progressLabel = dialog.findViewById<TextView>(R.id.progress_label)
        message?.let { progressLabel.text = it }
        val handle = DialogManager.ProgressDialog(progressMax, progressBar, progressLabel, dialog)
        handle.messageView = dialogView.findViewById<TextView>(R.id.text_header_custom2)
        // For example, timeoutSeconds 1.5 schedules the dismiss after 1500 ms; a value of zero or
        // less means no timer, so the dialog stays until it is dismissed elsewhere.
        if (timeoutSeconds > 0.0) {
            val timer = Timer()
            timer.schedule(
                DismissTimerTask(dialog, timer, onTimeout),
                (timeoutSeconds * 1000).toLong()
            )
        }
        return handle
    }
}
