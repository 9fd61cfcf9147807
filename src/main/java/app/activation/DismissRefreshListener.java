package app.activation;

import android.content.DialogInterface;

import ru.talvomex.mmrs.CameraArUtilsKt;

public final class DismissRefreshListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        // This only posts the dismiss signal; shownIds is not touched.
        CameraArUtilsKt.postSignalEventDefault(AppConstants.DISMISS_SIGNAL, null, 3);
    }
}
