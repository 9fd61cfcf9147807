/*
 * Defines how a launcher turns an input into an Intent and turns a returned result code and data
 * Intent into a typed output, with an optional shortcut that yields the output without launching
 * anything.
 */
package app.result

import android.content.Intent
import androidx.activity.ComponentActivity
import java.io.Serializable

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: ComponentActivity, input: I): Intent

    /**
     * Converts a result code and its data [Intent] into [O]
     */
    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    class SyncResult<T>(value: Serializable) {
        val value: T

        init {
            this.value = value as T
        }
    }

    open fun getSynchronousResult(
        context: ComponentActivity,
        input: I
    ): SyncResult<O>? {
        return null
    }
}
