/*
 * Observer that copies a Boolean found under KEY_OFFLINE_ACTIVATION in a map value into
 * QrActivator.incompleteMode.
 */
package ru.talvomex.mmrs

import android.util.Log
import androidx.lifecycle.Observer

object OfflineActivationObserver : Observer<Any> {

    override fun onChanged(value: Any) {
        if (value !is Map<*, *>) return
        val data = (value as Map<String, *>)[KEY_OFFLINE_ACTIVATION]
        // A non-map value, a missing key or a non-Boolean entry leaves incompleteMode unchanged.
        if(data is Boolean) {
            val force = data as Boolean
            Log.w(QrActivator.TAG, "SIGNAL_NEED_OFFLINE_ACTIVATION: $force")
            QrActivator.incompleteMode = force
        }
    }
}
