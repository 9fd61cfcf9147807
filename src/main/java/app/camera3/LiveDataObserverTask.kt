package app.camera3

import androidx.activity.ComponentActivity
import androidx.lifecycle.t_2
import androidx.lifecycle.u_2

/**
 * Defers the `observe` call to whichever thread runs this task, with `context` as owner.
 */
class LiveDataObserverTask(
        private val liveResult: t_2, private val context: ComponentActivity,
        private val observer: u_2
    ) : Runnable {
        override fun run()
        {
            liveResult.observe(context, observer)
        }
    }
