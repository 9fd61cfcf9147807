/*
 * Passes the inverse of the switch state to VideoRenderer, so a checked switch sets tuning-off to
 * false.
 */
package app.camera;

import android.widget.CompoundButton;

import cn.garretix.sdk.VideoRenderer;

public final class TuningOffCheckListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public final void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        VideoRenderer.Companion.setTuningOff(!isChecked);
    }
}
