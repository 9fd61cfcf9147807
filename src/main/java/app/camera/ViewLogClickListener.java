package app.camera;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.h_2;

import java.io.File;
import java.lang.ref.Reference;

import app.activation.AppConstants;
import ar.melsatia.Pair2;
import util.MapUtils;
import ru.talvomex.mmrs.CameraArUtilsKt;
import ru.talvomex.mmrs.MyApp;

public final class ViewLogClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        // The log is opened only if this file exists; otherwise the user is told it is missing.
        File logFile = new File(CameraArUtilsKt.getAppFilesDirPath(), "app_log.txt");
        if (logFile.exists()) {
            Reference contextRef = MyApp.currentActivity;
            // With no recorded activity, or one already cleared, the click does nothing and no
            // message is posted.
            if (contextRef != null) {
                Activity activity = (Activity) contextRef.get();
                if (activity != null) {
                    // Runs at once if already on the UI thread, otherwise queued there.
                    activity.runOnUiThread(new h_2(logFile, 14, activity));
                }
            }
        } else {
            CameraArUtilsKt.postSignalDefault(
                    AppConstants.SIGNAL_NAME,
                    MapUtils.mapOf(new Pair2(AppConstants.TITLE_KEY, "Sorry"),
                            new Pair2(AppConstants.MESSAGE_KEY, "The log file does not exist")
                    ),
                    2
            );
        }
    }
}
