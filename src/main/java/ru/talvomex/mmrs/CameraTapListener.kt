/*
 * Click handler that reports the camera-tap statistic and then posts the camera-tap signal,
 * ignoring the clicked view.
 */
package ru.talvomex.mmrs

import android.view.View

internal object CameraTapListener : View.OnClickListener {
    override fun onClick(v: View?) {
        STAT_CAMERA_TAP.reportEvent()
        SIGNAL_ON_CAMERA_TAP.postValue()
    }
}
