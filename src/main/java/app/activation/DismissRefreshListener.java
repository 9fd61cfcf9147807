/*
 * Whenever the attached dialog is dismissed, posts the shared dismiss signal with a null value and
 * Lifecycle.State.STARTED.
 */
package app.activation;

import android.content.DialogInterface;

import androidx.lifecycle.Lifecycle;
import ru.talvomex.mmrs.MMRSExtensionsKt;

public final class DismissRefreshListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        MMRSExtensionsKt.postValue(AppConstants.DISMISS_SIGNAL, null, Lifecycle.State.STARTED);
    }
}
