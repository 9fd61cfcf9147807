/*
 * Mirrors a stream-speed switch into AppConstants.streamSpeedEnabled and saves it as the integer 1
 * or 0 under USE_STREAM_SPEED.
 */
package app.camera;

import android.widget.CompoundButton;

import app.activation.AppConstants;
import ru.talvomex.mmrs.CameraArUtilsKt;
import ru.talvomex.mmrs.MMRSExtensionsKt;

public final class StreamSpeedCheckListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public final void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        AppConstants.streamSpeedEnabled = isChecked;
        if (!isChecked) {
            // Switching off also sets the stored stream_speed value to an empty string.
            CameraArUtilsKt.saveStringPrefAndCookie("stream_speed", "", false);
        }
        MMRSExtensionsKt.saveIntVar("USE_STREAM_SPEED", isChecked ? 1 : 0);
    }
}
