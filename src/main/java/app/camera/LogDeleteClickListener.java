package app.camera;

import android.view.View;

import java.io.File;

import app.activation.AppConstants;
import ar.melsatia.Pair2;
import util.MapUtils;
import ru.talvomex.mmrs.CameraArUtilsKt;

/**
 * Behaviour is fixed by the action passed at construction.
 */
public final class LogDeleteClickListener implements View.OnClickListener {

    public final int action; // 0 = delete the log file, anything else = post the close signal

    public LogDeleteClickListener (int action) {
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        // Only 0 deletes the log; every other value, negatives included, posts the close signal.
        switch (action) {
            case 0: // delete the log file
                File logFile = new File(CameraArUtilsKt.getAppFilesDirPath(), "app_log.txt");
                if (logFile.exists()) {
                    // Size is read before deletion, since length() reports 0 once the file is
                    // gone; a null result is shown as "0".
                    String fileSize = CameraArUtilsKt.formatSizeSi(logFile.length());
                    if (fileSize == null) {
                        fileSize = "0";
                    }
                    logFile.delete();

                    CameraArUtilsKt.postSignalDefault(
                            AppConstants.SIGNAL_NAME,
                            MapUtils.mapOf(new Pair2(AppConstants.TITLE_KEY, "Success"),
                                    new Pair2(AppConstants.MESSAGE_KEY, "The log file deleted (" + fileSize + ")")
                            ),
                            2
                    );
                } else {
                    CameraArUtilsKt.postSignalDefault(
                            AppConstants.SIGNAL_NAME,
                            MapUtils.mapOf(new Pair2(AppConstants.TITLE_KEY, "Sorry"),
                                    new Pair2(AppConstants.MESSAGE_KEY, "The log file does not exist")
                            ),
                            2
                    );
                }
                break;
            default: // post the close signal
                // The close signal carries no title or message map.
                CameraArUtilsKt.postSignalDefault(
                        AppConstants.SIGNAL_CLOSE,
                        null,
                        3
                );
                break;
        }
    }
}
