/*
 * Observer that ignores the emitted value, switches QrActivator into incomplete mode and logs that
 * a fullscreen video is about to open.
 */
package app.activation

import android.util.Log
import androidx.lifecycle.Observer
import ru.talvomex.mmrs.QrActivator

class FullscreenVideoObserver : Observer<Any> {
    override fun onChanged(value: Any) {
        QrActivator.incompleteMode = true
        Log.w("CameraAR-qr", "SIGNAL_ON_FULLSCREEN_VIDEO_WILL_OPEN")
    }
}
