/*
 * Runnable that removes the dialog's current callback, asks signal listeners for the callback
 * registry, and then registers a new DismissCallback under targetState.
 */
package app.activation

import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.DismissCallback
import ru.talvomex.mmrs.setValue

class ProgressResetTask(
    private val owner: DialogManager.ProgressDialog, private val targetState: Int
) : Runnable {
    override fun run() {
        DialogManager.ProgressDialog.removeCallback(owner.callbackId)
        // слушатели сигнала кладут в карту реестр обратных вызовов
        val callbacks = mutableMapOf<String, Any?>()
        AppConstants.SIGNAL_REQUEST_CALLBACKS.setValue(callbacks)
        // When no listener supplies a registry, it returns with the old callback already removed
        // and callbackId left unchanged.
        val registry = callbacks[AppConstants.CALLBACK_REGISTRY_KEY] as CallbackRegistry? ?: return
        owner.callbackId = targetState
        registry.addICall(DismissCallback(targetState))
    }
}
