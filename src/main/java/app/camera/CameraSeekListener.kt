/*
 * Relays user drags on a camera seek bar: each user-made progress value is posted to
 * AppConstants.SEEK_BAR_PROGRESS, and the activity's videoHolder is marked ready only while a
 * touch is tracked.
 */
package app.camera

import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import app.activation.AppConstants
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.postValue

class CameraSeekListener(val activity: CameraActivity): OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Changes made from code are not posted back.
        if (fromUser) { AppConstants.SEEK_BAR_PROGRESS.postValue(progress) }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        activity.videoHolder?.ready = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        activity.videoHolder?.ready = false
    }
}
