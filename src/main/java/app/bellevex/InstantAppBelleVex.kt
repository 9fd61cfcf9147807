package app.bellevex

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

/**
 * Failure listener of the instant-app data task: logs the error and continues the start.
 */
class InstantAppBelleVex(val tag: Any?, val kind: Int, val tableName: Any?) :
    OnFailureListener
{
    override fun onFailure(e: Exception) {
        val tag = this.tag as String
        @Suppress("UNCHECKED_CAST")
        val onComplete = tableName as () -> Unit
        Log.e(tag, "transferInstantAppQrs: error $e")
        // The completion callback runs on failure too.
        onComplete.invoke()
    }
}
