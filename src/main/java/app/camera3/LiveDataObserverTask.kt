/*
 * Runnable that subscribes the observer to the LiveData when run, scoped to the activity's
 * lifecycle, so it must run on the main thread.
 */
package app.camera3

import androidx.activity.ComponentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class LiveDataObserverTask<T>(
        private val liveResult: LiveData<T>, private val context: ComponentActivity,
        private val observer: Observer<T>
    ) : Runnable {
        override fun run()
        {
            liveResult.observe(context, observer)
        }
    }
