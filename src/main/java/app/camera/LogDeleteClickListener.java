/*
 * Handles a click in one of two ways, chosen by the action fixed at construction: deleting
 * app_log.txt from the root directory and reporting the outcome, or posting a close signal.
 * Outcomes go out under AppConstants.SIGNAL_NAME as a map with a title and a message.
 */
package app.camera;

import android.view.View;

import java.io.File;

import app.activation.AppConstants;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import ru.talvomex.mmrs.MMRSExtensionsKt;

public final class LogDeleteClickListener implements View.OnClickListener {

    public final int action; // 0 = delete the log file, anything else = post the close signal

    public LogDeleteClickListener (int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: // delete the log file
                // The directory lookup and file name match ViewLogClickListener, so both listeners
                // act on the same log file.
                File logFile = new File(MMRSExtensionsKt.getRootDirectory("", false), "app_log.txt");
                if (logFile.exists()) {
                    // The size is read before the delete, because File.length() returns 0 once the
                    // file is gone.
                    String fileSize = MMRSExtensionsKt.humanReadableByteCount(logFile.length());
                    // If no size text comes back, "0" is used so the message never shows "null".
                    if (fileSize == null) {
                        fileSize = "0";
                    }
                    logFile.delete();

                    MMRSExtensionsKt.postValue(
                            AppConstants.SIGNAL_NAME,
                            MapsKt.mapOf(new Pair<>(AppConstants.TITLE_KEY, "Success"),
                                    new Pair<>(AppConstants.MESSAGE_KEY, "The log file deleted (" + fileSize + ")")
                            )
                    );
                } else {
                    // A missing file gets a "Sorry" title and changes nothing on disk.
                    MMRSExtensionsKt.postValue(
                            AppConstants.SIGNAL_NAME,
                            MapsKt.mapOf(new Pair<>(AppConstants.TITLE_KEY, "Sorry"),
                                    new Pair<>(AppConstants.MESSAGE_KEY, "The log file does not exist")
                            )
                    );
                }
                break;
            default: // post the close signal
                // The close signal carries no payload, only the signal name.
                MMRSExtensionsKt.postValue(
                        AppConstants.SIGNAL_CLOSE,
                        null
                );
                break;
        }
    }
}
