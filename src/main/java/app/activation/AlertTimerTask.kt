/*
 * Timer task that closes the dialog when it fires, then runs the optional callback if there is
 * one.
 */
package app.activation

import java.util.TimerTask
import ru.talvomex.mmrs.DialogManager.DialogHandle

class AlertTimerTask(private val alert: DialogHandle, private val callback: (() -> Unit)?) :
    TimerTask() {

    override fun run() {
        alert.dismiss()
        callback?.invoke()
    }
}
