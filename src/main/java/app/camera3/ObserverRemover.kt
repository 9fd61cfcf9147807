/*
 * Runnable that removes every observer the activity owns on the LiveData; a null LiveData is
 * skipped.
 */
package app.camera3

import androidx.activity.ComponentActivity
import androidx.lifecycle.LiveData

class ObserverRemover(private val liveResult: LiveData<*>?, private val context: ComponentActivity)
    : Runnable {
    override fun run()
    {
        liveResult?.removeObservers(context)
    }
}
