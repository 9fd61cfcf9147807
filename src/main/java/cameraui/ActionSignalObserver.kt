package cameraui

import androidx.lifecycle.Observer

/**
 * Runs an action posted on AppConstants.ACTION_SIGNAL (a Runnable or a function) on the observing
 * thread; other payloads are ignored.
 */
class ActionSignalObserver : Observer<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Any) {
        when (value) {
            is Runnable -> value.run()
            is Function0<*> -> (value as () -> Unit).invoke()
        }
    }
}
