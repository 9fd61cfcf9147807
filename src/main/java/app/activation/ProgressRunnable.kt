/*
 * Runnable that sets the dialog's progress percent from the stored Float, widened to Double.
 */
package app.activation

import ru.talvomex.mmrs.DialogManager

class ProgressRunnable(val owner: DialogManager.ProgressDialog, val progress: Float) : Runnable {
    override fun run() { owner.setProgressPercent(progress.toDouble()) }
}
