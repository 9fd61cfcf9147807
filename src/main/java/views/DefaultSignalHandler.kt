package views

import android.util.Log
import androidx.lifecycle.Observer

/**
 * Logs the signal and does nothing else.
 */
class DefaultSignalHandler : Observer<Any> {
    override fun onChanged(value: Any) {
        Log.w("CameraAR-phta", "signal $value")
    }
}
