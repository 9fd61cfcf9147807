package app.task

import androidx.lifecycle.LifecycleOwner
import app.activation.ProgressObserver
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.observe
import ru.talvomex.mmrs.observeForever
import ru.talvomex.mmrs.removeObserve

/**
 * Rebinds a progress dialog's observer to a new event (the 3D load progress dialog; $opCount is not
 * 0 there).
 */
class CallbackRunnable(val `this$0`: Any?, val `$callback`: Any?, val `$handler`: Any?, val `$audioThreadCallback`: Any?, val `$tracks`: Any?, val `$opCount`: Int) : Runnable {
    override fun run() {
        when (`$opCount`) {
            else -> {
                // Moves the progress observer from the previous event to the new one
                val progressDialog = `this$0` as DialogManager.ProgressDialog
                val lifecycleOwner = `$callback` as LifecycleOwner?
                val event = `$handler` as String
                val progressKey = `$audioThreadCallback` as String
                val idKey = `$tracks` as String

                // At this point progressDialog.tag still holds the previous event. It is
                // overwritten only at the end.
                progressDialog.tag.removeObserve(progressDialog.onTickListener)
                val progressObserver: ProgressObserver = progressDialog.onTickListener
                // With a lifecycle owner the observer is bound to the new event. Without one it is
                // subscribed to the new event forever instead.
                if (lifecycleOwner != null) {
                    event.observe(lifecycleOwner, progressObserver)
                } else {
                    event.observeForever(progressObserver)
                }
                progressDialog.unitLabel = progressKey
                progressDialog.subtitle = idKey
                progressDialog.tag = event
            }
        }
    }
}
