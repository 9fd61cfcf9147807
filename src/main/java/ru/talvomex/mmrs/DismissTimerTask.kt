package ru.talvomex.mmrs

import android.app.AlertDialog
import java.util.Timer
import java.util.TimerTask

/**
 * Invokes onDismiss callback after dismissing dialog on timer
 * expiry.

 */
internal class DismissTimerTask(
    private val dialog: AlertDialog,
    private val timer: Timer,
    private val onDismiss: Function0<Unit>?
) : TimerTask() {
    /**
     * Cancelling the timer after dismissal stops its thread, so this task runs at most once.
     */
    override fun run() {
        dialog.dismiss()
        timer.cancel()
        onDismiss?.invoke()
    }
}
