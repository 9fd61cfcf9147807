package app.clicks;

import android.view.View;

import app.activation.AppConstants;
import ru.talvomex.mmrs.CameraArUtilsKt;

public final class SimpleClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        int REPORT = PhotographerReportFragment.DEFAULT_MODE;
        // Every click posts the report signal with a null payload. The clicked view is not used.
        CameraArUtilsKt.postSignalEventDefault(AppConstants.REPORT_SIGNAL, null, 3);
    }
}
