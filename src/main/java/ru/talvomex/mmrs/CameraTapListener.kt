package ru.talvomex.mmrs

import android.view.View

internal object CameraTapListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // The camera tap is recorded in stats, then the camera signal is posted.
        reportEvent(STAT_CAMERA_TAP)
        postValue(SIGNAL_ON_CAMERA_TAP)
    }
}
