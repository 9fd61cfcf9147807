package app.activation;

import android.view.View;

import ru.talvomex.mmrs.CameraArUtilsKt;

public final class PositiveClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // The click is reported before the activation signal is posted.
        CameraArUtilsKt.reportEvent(AppConstants.POSITIVE_CLICK_EVENT);
        CameraArUtilsKt.postSignalEventDefault(AppConstants.ACTIVATION_SIGNAL, Boolean.FALSE, 2);
    }
}
