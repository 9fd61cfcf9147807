package ru.talvomex.mmrs

import app.activation.AlertDismissListener
import app.activation.AlertDismissTask
import app.activation.AppConstants
import app.activation.Callback
import app.activation.CallbackRegistry
import app.activation.EmptyAction
import app.activation.HandlerPostObserver
import app.activation.ProgressObserver
import activation.Session
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import ru.talvomex.mmrs.view.RadialProgressBar
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Timer

/**
 * A manager class to show alert and progress dialogs on the main thread.
 *
 * The ids of the dialogs on screen are kept in [shownIds], so a dialog with an id that is
 * already shown is not shown again.
 */
class DialogManager(val context: Context) {

    var listener: Session? = null

    var task: kotlinx.coroutines.Job? = null

    companion object {
        /**
         * @param dialogId a unique dialog identifier
         */
        fun showDialog(
            manager: DialogManager,
            dialogId: Int,
            title: String,
            message: String? = null,
            callback: (() -> Unit)? = null,
            timeout: Double = -1.0,
            callOk: Boolean = true,
            buttonLabel: String = "Ok",
            speechFont: Typeface? = null,
            speechFontSize: Float? = null
        ) {

            // The id is added by DialogHandle's constructor and removed only by its dismiss().
            // Until then, calls with this id show nothing.
            // The id is also held while the dialog is built, so a concurrent call with it is refused.
            synchronized(shownIds) {
                if (dialogId in shownIds) {
                    return
                }
                shownIds.add(dialogId)
            }

            // callOk becomes the dialog's cancelable flag. callback is both the negative action
            // and the dismiss callback.
            val creator = AlertDialogCreator(title, message, callback, buttonLabel, callOk, dialogId, timeout,
                speechFont, speechFontSize)
            // Blocks the caller until the main thread has built the dialog. When there is no
            // usable activity nothing is shown and the id stays free.
            try {
                runOnMainThreadBlocking(creator)
            } finally {
                synchronized(shownIds) {
                    shownIds.remove(dialogId)
                }
            }
        }

        /**
         * holds all ids of the shown dialogs [showDialog]
         * prevents showing the same dialog twice
         */
        val shownIds = ArrayList<Int>()
    }

    /**
     * shows a dialog with a negative button labelled [infoLabel] on the main thread,
     * unless a dialog with [dialogId] is already shown
     *
     * @see [AlertDialog.Builder]
     */
    fun showDialogWithListener(dialogId: Int,
                               title: String,
                               message: String,
                               infoLabel: String,
                               callback: (() -> Unit)? = null,
                               hidePrgrs: String? = null,
                               listener: EmptyAction) {
        if (synchronized(shownIds) { dialogId in shownIds }) {
            return
        }
        // Uses the manager's context, not MyApp.currentActivity as showDialog does.
        runOnMainThreadBlocking {

            // Initialize a new instance of AlertDialog.Builder
            val builder = AlertDialog.Builder(context)

            // Set the alert dialog title
            builder.setTitle(title)

            // Set a message for alert dialog
            builder.setMessage(message)

            // The first button runs callback; the second, when labelled, runs listener.
            builder.setPositiveButton(infoLabel) { _, _ -> callback?.invoke() }
            hidePrgrs?.let { builder.setNegativeButton(it) { _, _ -> listener() } }

            builder.setCancelable(true)
            // Create the builder
            val dialog: AlertDialog = builder.create()
            dialog.setOnDismissListener(AlertDismissListener(dialogId, null))
            // show the dialog
            dialog.show()

            // Constructing the handle registers dialogId. The handle itself is not returned to the
            // caller.
            DialogHandle(dialogId = dialogId, dialog = dialog)
        }
    }

    /**
     * shows a progress dialog on the main thread
     * @return the shown dialog, null if a dialog with [dialogId] is already shown
     */
    fun createProgressDialog(dialogId: Int,
                             title: String,
                             message: String?,
                             timeout: Double = -1.0,
                             callback: (() -> Unit)?): ProgressDialog? {

        // Also null when the main-thread block yields null.
        if (synchronized(shownIds) { dialogId in shownIds }) {
            return null
        }

        return runOnMainThreadBlocking {

            // Initialize a new instance of AlertDialog.Builder
            val builder = AlertDialog.Builder(context)
            // Set the alert dialog title
            builder.setTitle(title)
            // Set a message for alert dialog
            builder.setMessage(message)
            // Together with setCanceledOnTouchOutside(false), back and outside touches don't close
            // it. Only a click on the bar, the timeout or dismiss() does.
            builder.setCancelable(false)

            // Horizontal style, so progress is drawn against max, which setProgressPercent scales
            // to.
            val progBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

            val customTextView = TextView(context)
            // Padding values are pixels, not dp.
            customTextView.setPadding(10, 0, 10, 0) // Pads: left, top, right, bottom

            val layout = LinearLayout(context)
            layout.orientation = LinearLayout.VERTICAL
            layout.addView(progBar)
            layout.addView(customTextView)
            builder.setView(layout)

            val p = builder.create()
            p.setCanceledOnTouchOutside(false)

            // Built before show(), so the id is registered even if showing fails.
            val progressD = ProgressDialog(dialogId = dialogId, progressBar = progBar, messageView = customTextView, dialog = p)

            p.setOnDismissListener(AlertDismissListener(dialogId, callback))
            p.show()

            // add timer of autodismiss dialog if is set
            if (timeout > 0.0) {
                // Seconds to milliseconds, e.g. 2.5 becomes 2500. Each call starts its own Timer
                // thread.
                Timer().schedule(AlertDismissTask(progressD), (timeout * 1000).toLong())
            }

            progressD
        }
    }


    //region
    /**
     * a shown dialog; its id stays in [shownIds] until [dismiss]
     */
    open class DialogHandle(
        /**
         * unique id of the generated dialog
         */
        val dialogId: Int, val dialog: AlertDialog
    ) {

        /**
         * registers the dialog id as shown
         */
        init {
            // Registered on construction, so a second dialog with this id is refused until
            // dismiss().
            synchronized(shownIds) {
                shownIds.add(dialogId)
            }
        }

        open fun dismiss() {
            // The signal is posted before closing, even if dialog.dismiss() then throws.
            AppConstants.SIGNAL_ALERT_DISMISSED.postValue()
            try {
                dialog.dismiss()
            } catch (e: Exception) {
                val stackTraceInfo = e.stackTraceToString()
                Log.e("CameraAR-alrt", "AlertController.dismiss() $e\n$stackTraceInfo")
            }
            // The id is freed even when dialog.dismiss() threw, so the dialog can be shown again.
            synchronized(shownIds) {
                shownIds.remove(dialogId)
            }
        }
    }

    /**
     * dialog with a progress bar
     */
    class ProgressDialog(dialogId: Int, val progressBar: ProgressBar, messageView: TextView?, dialog: AlertDialog): DialogHandle(dialogId = dialogId, dialog = dialog) {

        data class Event(val time: Long, val receivedBytes: Long)

        var bytesReceived: Long = 0L

        var startTime: Long = 0L

        // current percent of progress bar
        var percent = 0.0

        var messageView: TextView? = messageView

        var callbackId = 0

        var title = ""
        val events =
            ArrayList<Event>()

        /**
         * maximum size of events
         */
        val maxEvents = 10
        var subtitle = ""
        var unitLabel = ""
        var tag = ""
        var lines: List<String> = emptyList()

        val onProgressListener: HandlerPostObserver = HandlerPostObserver(this, dialogId)

        val onTickListener: ProgressObserver = ProgressObserver(this, dialogId)

        /**
         * a click on the progress bar closes the dialog
         */
        init {
            // The bar is the only touch that closes this non-cancelable dialog.
            progressBar.setOnClickListener {
                dismiss()
            }

            this.messageView?.visibility = if (AppConstants.showProgressDetails) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        /**
         * sets the progress bar to percent value
         */
        fun setProgressPercent(ratio: Double) {
            // ratio is a percent, 0 to 100. With max 1000, 42.9 gives 429. A plain bar truncates
            // to an int, while the radial bar gets the unrounded value.
            if (progressBar is RadialProgressBar) {
                RadialProgressBar.updateProgress(progressBar, ratio / 100.0 * progressBar.max)
            } else {
                progressBar.progress = (ratio / 100.0 * progressBar.max).toInt()
            }
        }

        /**
         * also stops observing the ticks and removes the callback registered with [callbackId]
         */
        override fun dismiss() {
            // Frees the id and posts the dismissed signal before the observers are removed.
            super.dismiss()
            tag.removeObserve(onTickListener)
            removeCallback(callbackId)
        }

        companion object {
            var isShow = false

            /**
             * removes from the callback registry the callback whose hash code is [callbackId]
             */
            fun removeCallback(callbackId: Int) {
                val map = LinkedHashMap<String, Any>()
                AppConstants.SIGNAL_GET_CALLBACKS.setValue(map)
                // The registry is read back from the map after the signal is set with it. No entry
                // means nothing is removed. A value of another type throws ClassCastException.
                val registry = map[AppConstants.KEY_CALLBACK_REGISTRY] as CallbackRegistry? ?: return
                // equal to the registered callback by its hash code
                registry.removeICall(object : Callback {
                    override fun call() {
                    }

                    override fun equals(other: Any?): Boolean {
                        return other != null && other.hashCode() == callbackId
                    }

                    override fun hashCode(): Int {
                        return callbackId
                    }
                })
            }
        }
    }
}
