/*
 * Runs on the main looper after LiveSignal.postValue and delivers the posted value or values. It
 * holds the signal's monitor, the same lock postValue takes, so other threads cannot change the
 * flags during delivery.
 */
package ru.talvomex.mmrs.signal

import android.util.Log
import androidx.lifecycle.Lifecycle
import app.activation.AppConstants

internal class ReportEventAction(private val signal: LiveSignal, private val state: Lifecycle.State) : () -> Unit {
    override fun invoke() {
        synchronized(signal) {
            if (signal.active) {
                val ev = signal.value
                // ready is reset before dispatch, so a postValue made from inside a callback posts
                // a fresh action.
                signal.ready = true
                // For the report-event signal, the event name taken from the value map is logged.
                if (signal.key == AppConstants.SIGNAL_REPORT_EVENT) {
                    val dm = signal.value as? Map<*, *>
                    Log.w("CameraAR-ls", "actual reportEvent: \"${dm?.get(AppConstants.REPORT_EVENT_KEY_EVENT)}\"")
                }
                signal.dispatch(ev, state)
            } else {
                // Events queued while inactive are delivered in order
                synchronized(signal.pendingEvents) {
                    for (ev in signal.pendingEvents) {
                        if (signal.key == AppConstants.SIGNAL_REPORT_EVENT) {
                            val dm = ev as? Map<*, *>
                            Log.w("CameraAR-ls", "actual reportEvent: \"${dm?.get(AppConstants.REPORT_EVENT_KEY_EVENT)}\"")
                        }
                        signal.dispatch(ev, state)
                    }
                    signal.pendingEvents.clear()
                    signal.ready = true
                }
            }
        }
    }
}
