package app.activation;

import android.content.DialogInterface;
import android.util.Log;

import app.functions.Invoker0;
import ru.talvomex.mmrs.CameraArUtilsKt;
import ru.talvomex.mmrs.DialogManager;

public final class AlertDismissListener implements DialogInterface.OnDismissListener {
    public final Invoker0 callback;
    public final int alertId;

    public AlertDismissListener(int alertId, Invoker0 callback) {
        this.callback = callback;
        this.alertId = alertId;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The callback is optional and runs while alertId is still in shownIds.
        Invoker0 invoker0 = this.callback;
        if (invoker0 != null) {
            invoker0.invoke();
        }
        Log.w("CameraAR-alrt", "alert setOnDismissListener");
        CameraArUtilsKt.postSignalEventDefault(AppConstants.DISMISS_SIGNAL, null, 3);
        // The id is boxed so remove takes the value, not a list index.
        DialogManager.shownIds.remove(Integer.valueOf(this.alertId));
    }
}
