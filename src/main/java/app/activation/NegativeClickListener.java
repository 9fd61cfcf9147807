package app.activation;

import android.view.View;

import ru.talvomex.mmrs.CameraArUtilsKt;

public final class NegativeClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // Same order as the positive click, but a null payload and 3 are posted.
        CameraArUtilsKt.reportEvent(AppConstants.NEGATIVE_CLICK_EVENT);
        CameraArUtilsKt.postSignalEventDefault(AppConstants.NEGATIVE_SIGNAL, null, 3);
    }
}
