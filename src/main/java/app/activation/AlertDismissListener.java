/*
 * Runs when its dialog is dismissed. It calls the optional callback, logs, and posts the dismiss
 * signal with a null value and Lifecycle.State.STARTED. It then removes this alert's id from
 * DialogManager's shared collection of shown ids.
 */
package app.activation;

import android.content.DialogInterface;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.lifecycle.Lifecycle;
import ru.talvomex.mmrs.MMRSExtensionsKt;
import ru.talvomex.mmrs.DialogManager;

public final class AlertDismissListener implements DialogInterface.OnDismissListener {
    public final Function0<Unit> callback;
    public final int alertId;

    public AlertDismissListener(int alertId, Function0<Unit> callback) {
        this.callback = callback;
        this.alertId = alertId;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Function0<Unit> invoker0 = this.callback;
        // A null callback is allowed; the signal and the id removal still happen.
        if (invoker0 != null) {
            invoker0.invoke();
        }
        Log.w("CameraAR-alrt", "alert setOnDismissListener");
        MMRSExtensionsKt.postValue(AppConstants.DISMISS_SIGNAL, null, Lifecycle.State.STARTED);
        // Locks on the shared collection itself, so this removal cannot interleave with other code
        // that synchronizes on the same object.
        synchronized (DialogManager.Companion.getShownIds()) {
            DialogManager.Companion.getShownIds().remove(Integer.valueOf(this.alertId));
        }
    }
}
