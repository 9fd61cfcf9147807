/*
 * Timer task that closes the given dialog when the timer fires.
 */
package app.activation

import java.util.TimerTask
import ru.talvomex.mmrs.DialogManager.DialogHandle

class AlertDismissTask(private val alert: DialogHandle) : TimerTask() {

    override fun run() {
        alert.dismiss()
    }
}
