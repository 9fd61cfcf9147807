/*
 * On click, runs a ShareLogTask for app_log.txt on the current activity's UI thread. If the file
 * does not exist, it instead posts a "Sorry" message under AppConstants.SIGNAL_NAME.
 */
package app.camera;

import android.app.Activity;
import android.view.View;


import java.io.File;
import java.lang.ref.Reference;

import app.activation.AppConstants;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import ru.talvomex.mmrs.MMRSExtensionsKt;
import ru.talvomex.mmrs.MyApp;

public final class ViewLogClickListener implements View.OnClickListener {

    @Override
    public final void onClick(View v) {
        File logFile = new File(MMRSExtensionsKt.getRootDirectory("", false), "app_log.txt");
        if (logFile.exists()) {
            // The current activity is held through a reference. If that reference is null, or it
            // no longer points to an activity, the click does nothing and posts no message.
            Reference contextRef = MyApp.Companion.getCurrentActivity();
            if (contextRef != null) {
                Activity activity = (Activity) contextRef.get();
                if (activity != null) {
                    // runOnUiThread runs the task at once when called on the UI thread, and
                    // otherwise queues it there.
                    activity.runOnUiThread(new ShareLogTask(logFile, 14, activity));
                }
            }
        } else {
            MMRSExtensionsKt.postValue(
                    AppConstants.SIGNAL_NAME,
                    MapsKt.mapOf(new Pair<>(AppConstants.TITLE_KEY, "Sorry"),
                            new Pair<>(AppConstants.MESSAGE_KEY, "The log file does not exist")
                    )
            );
        }
    }
}
