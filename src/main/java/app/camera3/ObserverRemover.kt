package app.camera3

import androidx.activity.ComponentActivity
import androidx.lifecycle.t_2

/**
 * `Runnable` form lets the removal run later on whichever thread executes it.
 */
class ObserverRemover(private val liveResult: t_2?, private val context: ComponentActivity)
    : Runnable {
    override fun run()
    {
        // A null `liveResult` makes this a no-op.
        liveResult?.removeObservers(context)
    }
}
