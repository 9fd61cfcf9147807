/*
 * On dismissal, posts the dismiss signal and removes this alert's id from DialogManager's shown
 * ids, without a callback or logging.
 */
package app.activation;

import android.content.DialogInterface;

import androidx.lifecycle.Lifecycle;
import ru.talvomex.mmrs.MMRSExtensionsKt;
import ru.talvomex.mmrs.DialogManager;

public final class AlertIdDismissListener implements DialogInterface.OnDismissListener {
    public final int alertId;

    public AlertIdDismissListener(int alertId) {
        this.alertId = alertId;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        MMRSExtensionsKt.postValue(AppConstants.DISMISS_SIGNAL, null, Lifecycle.State.STARTED);
        // Boxing selects remove(Object), so the id is matched by value and is never used as a
        // position.
        DialogManager.Companion.getShownIds().remove(Integer.valueOf(this.alertId));
    }
}
