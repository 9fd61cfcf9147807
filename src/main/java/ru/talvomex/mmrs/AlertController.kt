/*
 * Shows modal dialogs on the current activity: a one-button alert, a two-button alert, a progress
 * dialog and a success dialog. It tracks which caller-chosen ids are open, so a second request
 * with an id that is still open returns null. Each display method checks the shared id list,
 * builds its dialog inside a local delegate run through runOnMainThreadBlocking, and returns a
 * handle. The handle's constructor records the id and its dismiss releases it. Appearance and
 * disappearance are announced through the SIGNAL_ON_MODAL_* signals. The progress handle also
 * listens to named events for progress values and close requests, and can register a per-id render
 * callback.
 */
package ru.talvomex.mmrs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.Timer
import java.util.TimerTask
import ru.talvomex.mmrs.view.RadialProgressBar

/**
 * displayAlertCustom's builder uses this context; the other display methods build on the current
 * activity instead.
 */
public class AlertController(
    val context: Context
) {
    companion object {
        val TAG = "CameraAR-alrt"

        /**
         * Ids of dialogs currently open, shared by every controller and handle. It is always
         * accessed under synchronized(cs) because timer threads and callers on other threads add
         * and remove entries. Each display method returns null without showing anything while its
         * id is in this list.
         */
        var cs = mutableListOf<Int>()
    }

    /**
     * Handle to a shown dialog that ties the dialog's lifetime to an entry in cs: constructing it
     * adds the id, and dismiss removes it.
     */
    open class WillDismissAlert(
        val id: Int,
        val dialog: AlertDialog
    ) {
        /**
         * Posts the will-disappear signal before closing, so listeners hear it ahead of the
         * dialog's own did-disappear listener. Removing an id that is already gone leaves cs
         * unchanged.
         */
        open fun dismiss() {
            SIGNAL_ON_MODAL_WILL_DISAPPEAR.postValue()
            dialog.dismiss()
            synchronized(cs) {
                cs.remove(id)
            }
        }

        /**
         * Runs after the constructor properties are set, so id is available; callers create the
         * handle only after the dialog was shown.
         */
        init {
            synchronized(cs) {
                cs.add(id)
            }
        }
    }

    /**
     * Progress dialog handle driven from outside. startProgressListening routes progress values to
     * the bar, startEndListening closes the dialog on matching end events, and startRenderLoop
     * registers a per-id render callback; dismiss undoes all three.
     */
    public class CustomProgress(
        id: Int,
        val progressBar: ProgressBar,
        val progressText: TextView,
        dialog: AlertDialog
    ): WillDismissAlert(id,dialog) {
        companion object {
            private var verboseInfoCache: Boolean = false;
            /**
             * The setter writes VERBOSE_INFO only when the value differs from the cached one,
             * while the getter reads VERBOSE_INFO itself. A change made to VERBOSE_INFO elsewhere
             * is therefore seen on read, but the cache may still hold the previous value.
             */
            var displayVerboseInfo: Boolean
            set(value) {
                if (verboseInfoCache != value) {
                    verboseInfoCache = value
                    VERBOSE_INFO = value
                }
            }
            get() = VERBOSE_INFO
        }

        /**
         * Optional second text line whose visibility follows the verbose flag;
         * displayCustomProgressAlert assigns it after construction.
         */
        var textView2: TextView? = null

        var humanReadableSpeed = ""
        data class Event(
            val time: Long, // прошедшее время
            val receivedBytes: Long, // полученные байты
        )

        var previewEventTime: Long = 0
        var currentEventTime: Long = 0

        var currentReceivedBytes: Long = 0
        var previewReceivedBytes: Long = 0

        var speed: Double = 0.0

        val events = mutableListOf<Event>()
        val eventsMaxSize: Int = 10

        /**
         * Iterates over a copy of endEvents and removes closeObserver from each, so it does
         * nothing before startEndListening has run.
         */
        private fun stopEndListening() {
            for (item in endEvents.toList()) {
                item.removeObserve(closeObserver)
            }
        }

        private fun stopProgressListening() {
            progressEvent.removeObserve(progressObserver)
        }

        /**
         * Names of the events currently observed; empty until the start methods have run on the
         * main thread.
         */
        private var progressEvent: String = ""
        private var endEvents = emptyList<String>()
        /**
         * Handles end events. The value must be a map whose entry under progressIDkey is an Int
         * equal to this handle's id; anything else is ignored. Because that key is set by
         * startProgressListening, end events can only match once progress listening was started.
         * Dismissal is posted to the main looper.
         */
        private var closeObserver = object: Observer<Any?> {
            override fun onChanged(value: Any?) {
                val map = value as? Map<*, *> ?: return

                val id = map[progressIDkey] as? Int
                if (id == null) {
                    return
                }

                if (id == this@CustomProgress.id) {
                    Handler(Looper.getMainLooper()).post(object: Runnable {
                        override fun run() {
                            dismiss()
                        }
                    })
                }
            }
        }

        /**
         * Removes the render callback for the given id. The lookup map is handed out through the
         * signal and then read back; if nothing was put under KEY_IADDREMOVECALL, nothing is
         * removed.
         */
        private fun stopRenderLoop(id: Int) {
            val value: MutableMap<String,Any> = mutableMapOf()
            SIGNAL_GET_IADDREMOVECALL.setValue(value)
            val IAddRemoveCall = (value[KEY_IADDREMOVECALL] as IAddRemoveOnceCanCall?) ?: return
            // The placeholder's equals and hashCode both rest on the parameter id, which shadows
            // the handle's id. It therefore compares equal to the ICall that startRenderLoop
            // registered with that id.
            IAddRemoveCall.removeICall(object: ICall {
                override fun call() {}

                override fun equals(other: Any?): Boolean {
                    if (other == null) return false
                     return if (other.hashCode() == hashCode()) {
                         true
                     } else {
                         false
                     }
                }

                override fun hashCode(): Int {
                    return id
                }
            })

        }

        /**
         * The base dismiss frees the id and signals first. Then the progress and end observers and
         * render loop are stopped so they no longer drive a closed dialog.
         */
        override fun dismiss() {
            super.dismiss()
            stopProgressListening()
            stopEndListening()
            stopRenderLoop(renderLoopId)
        }

        /**
         * Kotlin runs property initializers and init blocks in declaration order. This block sees
         * closeObserver, but the fields declared below it are set afterwards, so init must not
         * rely on them.
         */
        init {
            initListener()
            toggleVerboseInfo(displayVerboseInfo)
        }

        private var progressValueKey = ""
        private var progressIDkey = ""
        private var renderLoopId = 0
        /**
         * Applies a progress fraction: the map's entry under progressValueKey must be a Float,
         * which is scaled by the bar's max and truncated. For example, max 100 and 0.425f give
         * progress 42. Values for other ids or with wrong types are ignored, and the bar is
         * updated on the main looper.
         */
        private var progressObserver = object: Observer<Any?> {
            override fun onChanged(value: Any?) {
                val map = value as? Map<*, *> ?: return

                val id = map[progressIDkey] as? Int
                if (id == null) {
                    return
                }

                if (id == this@CustomProgress.id) {
                    val result = map[progressValueKey] as? Float ?: return
                    Handler(Looper.getMainLooper()).post(object: Runnable {
                        override fun run() {
                            Log.w(TAG, "progressBar.max: ${progressBar.max}, progress: $result, resultProgress: ${(progressBar.max*result).toInt()}")
                            progressBar.progress = (progressBar.max*result).toInt()
                        }
                    })
                }
            }
        }



        /**
         * Tapping the bar flips the shared verbose flag and applies it to this dialog's second
         * text line.
         */
        fun initListener() {
            progressBar.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    displayVerboseInfo = !displayVerboseInfo
                    toggleVerboseInfo(displayVerboseInfo)
                }
            })
        }

        /**
         * Posted to the main looper. It first drops observers left by any earlier call, so a
         * repeat call replaces the set rather than adding to it. With an owner, weakObserve ties
         * each registration to that owner. Without one, observeForever registrations stay until
         * stopEndListening runs on dismiss.
         */
        fun startEndListening(events: List<String>, owner: LifecycleOwner?) {
            Handler(Looper.getMainLooper()).post(object: Runnable {
                override fun run() {
                    stopEndListening()
                    if (owner != null) {
                        for (item in events) {
                            item.weakObserve(owner, closeObserver)
                        }
                    } else {
                        for (item in events) {
                            item.observeForever(closeObserver)
                        }
                    }
                    endEvents = events
                }
            })

        }

        /**
         * Replaces any earlier render callback: the previous renderLoopId is removed first.
         * renderLoopId only becomes the new id once the IAddRemoveOnceCanCall was obtained, so a
         * failed lookup leaves the old value.
         */
        fun startRenderLoop(id: Int) {
            Handler(Looper.getMainLooper()).post(object: Runnable {
                override fun run() {
                    stopRenderLoop(renderLoopId)
                    val value: MutableMap<String,Any> = mutableMapOf()
                    SIGNAL_GET_IADDREMOVECALL.setValue(value)
                    val IAddRemoveCall = (value[KEY_IADDREMOVECALL] as IAddRemoveOnceCanCall?) ?: return
                    renderLoopId = id
                    IAddRemoveCall.addICall(object: ICall {
                        // Each invocation sets SIGNAL_SYNTHETIC_RENDER with a map carrying this id
                        // under KEY_ID.
                        override fun call() {
                            SIGNAL_SYNTHETIC_RENDER.setValue(mapOf(KEY_ID to id))
                        }

                        override fun equals(other: Any?): Boolean {
                            if (other == null) return false
                            return if (other.hashCode() == hashCode()) {
                                true
                            } else {
                                false
                            }
                        }

                        override fun hashCode(): Int {
                            return id
                        }
                    })
                }
            })


        }

        /**
         * Same replace-then-register pattern as startEndListening, for a single progress event.
         * progressKey and idkey are stored here and read by both observers, so they take effect
         * only once this posted block has run.
         */
        fun startProgressListening(event: String, owner: LifecycleOwner?, progressKey: String, idkey: String) {
            Handler(Looper.getMainLooper()).post(object: Runnable {
                override fun run() {
                    stopProgressListening()
                    if (owner != null) {
                        event.weakObserve(owner, progressObserver)
                    } else {
                        event.observeForever(progressObserver)
                    }
                    progressValueKey = progressKey
                    progressIDkey = idkey
                    progressEvent = event
                }
            })

        }

        /**
         * Uses GONE rather than INVISIBLE, so the hidden line takes no space in the layout.
         */
        fun toggleVerboseInfo(show: Boolean) {
            textView2?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Two-button variant: a button appears only when its text is non-null, and each button
     * dismisses the dialog before running its callback, if one is given. Returns null when the id
     * is open, when there is no current activity, or when the activity is finishing.
     */
    public fun displayAlertCustom(
        id: Int, // идентификатор окна (для того, чтобы избежать коллизий при их многочисленном создании)
        title: String?,
        message: String?,
        positiveButtonText: String? = null,
        onPositiveButtonClick: (() -> Unit)? = null,
        negativeButtonText: String? = null,
        onNegativeButtonClick: (() -> Unit)? = null,
        cancelable: Boolean = true
    ): WillDismissAlert? {
        // Duplicate guard: a second call with an id already in cs shows nothing.
        if (synchronized(cs) { cs.contains(id) }) return null


        var result: WillDismissAlert? = null
        // Built as a local function so it can run inside the main-thread block. result is read
        // after runOnMainThreadBlocking returns and stays null if delegate returned early.
        fun delegate(): WillDismissAlert? {
            val activity = MyApp.currentActivity?.get()
            if (activity == null) return null
            if (activity.isFinishing) return null

            SIGNAL_ON_MODAL_WILL_APPEAR.postValue()

            // The builder uses the controller's context, not the activity checked above.
            val builder = AlertDialog.Builder(context)

            if (title != null) builder.setTitle(title)
            if (message != null) builder.setMessage(message)
            if (positiveButtonText != null) builder.setPositiveButton(positiveButtonText, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    dialogInterface.dismiss()
                    if (onPositiveButtonClick != null) onPositiveButtonClick()
                }
            })
            if (negativeButtonText != null) builder.setNegativeButton(negativeButtonText, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    dialogInterface.dismiss()
                    if (onNegativeButtonClick != null) onNegativeButtonClick()
                }
            })

            builder.setCancelable(cancelable)
            val dialog = builder.create()
            dialog.show()
            // Registered after show. For every way the dialog closes, including buttons and
            // cancellation, it posts did-disappear and frees the id.
            dialog.setOnDismissListener(object: DialogInterface.OnDismissListener {
                override fun onDismiss(di: DialogInterface?) {
                    SIGNAL_ON_MODAL_DID_DISAPPEAR.postValue()
                    synchronized(cs) { cs.remove(id) }
                }
            })

            return WillDismissAlert(id, dialog)
        }

        0.runOnMainThreadBlocking {
            result = delegate()
        }

        return result
    }

    /**
     * Single-button alert; the button, labelled buttonLabel, is only added when onClickBehavior is
     * non-null. With no callback, cancelable false and autoCloseTime not positive, only the
     * returned handle's dismiss can close it.
     */
    public fun displayAlert(
        id: Int, // идентификатор окна (для того, чтобы избежать коллизий при их многочисленном создании)
        title: String,
        message: String?,
        forceUIThread: Boolean = true,
        onClickBehavior: (() -> Unit)? = null,
        autoCloseTime: Double = -1.0, // время до автозакрытия окна в секундах, если оно не положительное - окно не закрывается само
        cancelable: Boolean = true,
        buttonLabel: String = "Ok"
    ): WillDismissAlert? {


        if (synchronized(cs) { cs.contains(id) }) return null
        var result: WillDismissAlert? = null

        fun delegate(): WillDismissAlert? {
            val activity = MyApp.currentActivity?.get()

            if (activity == null) {
                return null
            }
            if (activity.isFinishing) return null

            SIGNAL_ON_MODAL_WILL_APPEAR.postValue()

            val builder = AlertDialog.Builder(activity)

            builder.setTitle(title)
            if (message != null) builder.setMessage(message)
            if (onClickBehavior != null) builder.setNegativeButton(buttonLabel, object: DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, which: Int) {
                    dialogInterface.dismiss()
                    if (onClickBehavior != null) onClickBehavior()
                }
            })

            builder.setCancelable(cancelable)
            val alertDialog = builder.create()

            // Captured by the dismiss listener below, so any close (by button, cancel or handle)
            // stops the pending timer.
            var closeTimer: Timer? = null
            alertDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(di: DialogInterface?) {
                    closeTimer?.cancel()
                    SIGNAL_ON_MODAL_DID_DISAPPEAR.postValue()
                    synchronized(cs) { cs.remove(id) }
                }
            })
            // Cancelling by back press or outside touch does not go through
            // WillDismissAlert.dismiss, so the will-disappear signal and the id release happen
            // here. Android then still calls the dismiss listener.
            alertDialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(di: DialogInterface?) {
                    SIGNAL_ON_MODAL_WILL_DISAPPEAR.postValue()
                    synchronized(cs) { cs.remove(id) }
                }
            })

            alertDialog.show()

            val customAlert = WillDismissAlert(id, alertDialog)

            // Seconds are converted to milliseconds and truncated, so 2.5 becomes 2500 ms. The
            // TimerTask calls dismiss on the timer's own thread.
            if (autoCloseTime > 0) {
                Timer().also { closeTimer = it }.schedule(object: TimerTask() {
                    override fun run() {
                        customAlert.dismiss()
                    }}, (autoCloseTime * 1000).toLong())
            }

            return customAlert
        }

        0.runOnMainThreadBlocking { result = delegate() }
        return result
    }

    /**
     * Builds its dialog from R.layout.custom_progress and returns a CustomProgress handle. The
     * caller then wires up progress, end events and rendering through the handle's start methods.
     */
    public fun displayCustomProgressAlert(
        id: Int, // идентификатор окна (для того, чтобы избежать коллизий при их многочисленном создании)
        title: String,
        descr: String? = null,
        forceUIThread: Boolean,
        autoCloseTime: Double = -1.0, // время до автозакрытия окна в секундах, если оно не положительное - окно не закрывается само
        onCloseBehavior: (() -> Unit)? = null
    ): CustomProgress? {
        if (synchronized(cs) { cs.contains(id) }) return null
        var result: CustomProgress? = null

        fun delegate(): CustomProgress? {
            val activity = MyApp.currentActivity?.get() ?: return null
            if (activity.isFinishing) return null

            SIGNAL_ON_MODAL_WILL_APPEAR.postValue()

            val builder = AlertDialog.Builder(activity)

            val inflater: LayoutInflater = activity.getLayoutInflater()
            val view = inflater.inflate(R.layout.custom_progress, null)
            view.postInvalidate()
            Log.w(
                TAG,
                "view: ${view.toString()}, view.background: ${view.background}, view.layoutParams = ${view.layoutParams}, view.tag: ${view.tag}"
            )

            // The inflated view is handed to the dialog through setView. Its children are looked
            // up with dialog.findViewById only after show, because AlertDialog adds a view set
            // this way while building its content during show.
            val dialog = builder.create()
            dialog.setView(view)
            val window = dialog.window
            if (window != null) {
                // Set background color to transparent
                window.setBackgroundDrawable(
                    ColorDrawable(
                        Color.parseColor("#00000000")
                    )
                )
            }

            // The id in cs is released only through the handle's dismiss, not in this listener.
            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(di: DialogInterface?) {
                    SIGNAL_ON_MODAL_DID_DISAPPEAR.postValue()
                }
            })

            // Made non-cancelable after show, so back presses and outside taps do nothing; closing
            // comes from the handle, an end event or the timer. A failing show is logged and setup
            // carries on.
            try {
                dialog.show()
                dialog.setCancelable(false)
                Log.w(TAG, "show SUCCESS")
            } catch (e: Exception) {
                Log.e(TAG, "show error:  ${e}")
            }

            val titleElement = dialog.findViewById<TextView>(R.id.title)
            titleElement.text = title

            val progressElement = dialog.findViewById<RadialProgressBar>(R.id.progressBar)
            val progressText = dialog.findViewById<TextView>(R.id.progressText)
            if (descr != null) progressText.setText(descr)

            val progress = CustomProgress(id, progressElement, progressText, dialog)
            progress.textView2 = dialog.findViewById<TextView>(R.id.progressText2)

            // On expiry, the dismiss is posted to the main looper and the timer is cancelled to
            // end its thread. onCloseBehavior then runs on the timer thread, possibly before the
            // posted dismiss. For example, 0.5 seconds schedules the task after 500 ms.
            if (autoCloseTime > 0) {
                val timer2 = Timer()
                val task = object : TimerTask() {
                    override fun run() {
                        Handler(Looper.getMainLooper()).post { progress.dismiss() }
                        timer2.cancel() //Terminate the timer thread
                        if (onCloseBehavior != null) onCloseBehavior()
                    }
                }
                timer2.schedule(task, (autoCloseTime * 1000).toLong())
            }

            return progress
        }

        0.runOnMainThreadBlocking { result = delegate() }

        return result
    }

    /**
     * Success dialog built from R.layout.custom_success. It closes by itself after autoCloseTime
     * seconds (1.0 by default, which is 1000 ms), or through its optional close button.
     */
    public fun displayCustomSuccessAlert(
            id: Int, // идентификатор окна (для того, чтобы избежать коллизий при их многочисленном создании)
            title: String,
            forceUIThread: Boolean,
            autoCloseTime: Double = 1.0, // время до автозакрытия окна в секундах, если оно не положительное - окно не закрывается само
            onCloseBehavior: (() -> Unit)? = null
    ): WillDismissAlert? {
        if (synchronized(cs) { cs.contains(id) }) return null
        var result: WillDismissAlert? = null

        fun delegate(): WillDismissAlert? {
            val activity = MyApp.currentActivity?.get() ?: return null
            if (activity.isFinishing) return null

            SIGNAL_ON_MODAL_WILL_APPEAR.postValue()

            val builder = AlertDialog.Builder(activity)
            val inflater = activity.layoutInflater
            val view = inflater.inflate(R.layout.custom_success, null)
            view.postInvalidate()

            // Looked up on the inflated view itself, so these lookups work before the dialog is
            // shown, unlike the progress dialog's.
            val titleElement = view.findViewById<TextView>(R.id.title)
            val closeButtonElement = view.findViewById<ImageView>(R.id.closeButton)
            titleElement.text = title

            val dialog = builder.create()
            dialog.setView(view)

            val window = dialog.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
            }

            dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(di: DialogInterface?) {
                    SIGNAL_ON_MODAL_DID_DISAPPEAR.postValue()
                }
            })

            dialog.show()

            val customAlert = WillDismissAlert(id, dialog)

            var closeTimer: Timer? = null
            // The timer task dismisses the handle and then runs onCloseBehavior, both on the timer
            // thread.
            if (autoCloseTime > 0) {
                Timer().also { closeTimer = it }.schedule(object: TimerTask() {
                    override fun run() {
                        customAlert.dismiss()
                        if (onCloseBehavior != null) onCloseBehavior()
                    }}, (autoCloseTime * 1000).toLong())
            }

            // The button may be absent from the layout. When present, it cancels the pending timer
            // first, so the dismiss and onCloseBehavior do not run a second time when the timer
            // would have fired.
            closeButtonElement?.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    closeTimer?.cancel()
                    customAlert.dismiss()
                    if (onCloseBehavior != null) onCloseBehavior()
                }
            })

            return customAlert
        }

        // result stays null if the delegate returned early.
        0.runOnMainThreadBlocking { result = delegate() }

        return result
    }
}
