/*
 * Observer that copies the Boolean stored under OFFLINE_REQUIRED_KEY into
 * QrActivator.incompleteMode and logs it. Non-map values, a missing key or a non-Boolean value
 * change nothing.
 */
package app.activation

import android.util.Log
import androidx.lifecycle.Observer
import ru.talvomex.mmrs.QrActivator

class OfflineActivationObserver : Observer<Any> {
    override fun onChanged(value: Any) {
        if (value is Map<*, *>) {
            val map = value as? Map<String, Any?> ?: return
            (map[AppConstants.OFFLINE_REQUIRED_KEY] as? Boolean)?.let {
                Log.w("CameraAR-qr", "SIGNAL_NEED_OFFLINE_ACTIVATION: $it")
                QrActivator.incompleteMode = it
            }
        }
    }
}
