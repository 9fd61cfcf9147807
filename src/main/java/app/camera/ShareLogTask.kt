package app.camera

import android.app.Activity
import ru.talvomex.mmrs.share
import java.io.File

/**
 * With kind 14 it hands the recorded log file to the system share sheet as plain text, so it can
 * be viewed or sent.
 */
class ShareLogTask(private val file: File, val kind: Int, private val activity: Activity) : Runnable {
    override fun run() {
        file.share(file.name, "text/plain", activity)
    }
}
