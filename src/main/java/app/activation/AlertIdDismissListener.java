package app.activation;

import android.content.DialogInterface;

import ru.talvomex.mmrs.CameraArUtilsKt;
import ru.talvomex.mmrs.DialogManager;

public final class AlertIdDismissListener implements DialogInterface.OnDismissListener {
    public final int alertId;

    public AlertIdDismissListener(int alertId) {
        this.alertId = alertId;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // No callback here, unlike AlertDismissListener; the signal is posted before the id is
        // removed.
        CameraArUtilsKt.postSignalEventDefault(AppConstants.DISMISS_SIGNAL, null, 3);
        DialogManager.shownIds.remove(Integer.valueOf(this.alertId));
    }
}
