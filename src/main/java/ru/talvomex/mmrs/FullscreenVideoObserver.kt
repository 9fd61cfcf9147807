/*
 * Observer that switches QrActivator into incomplete mode and logs the signal on any emitted
 * value.
 */
package ru.talvomex.mmrs

import android.util.Log
import androidx.lifecycle.Observer

object FullscreenVideoObserver : Observer<Any> {
    override fun onChanged(value: Any) {
        QrActivator.incompleteMode = true
        Log.w(QrActivator.TAG, "SIGNAL_ON_FULLSCREEN_VIDEO_WILL_OPEN")
    }
}
