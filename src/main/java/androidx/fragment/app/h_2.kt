package androidx.fragment.app

import android.app.Activity
import ru.talvomex.mmrs.share
import java.io.File

/**
 * Project task (filed under this name by the debug panel): with kind 14 it hands the recorded
 * log file to the system share sheet as plain text, so it can be viewed or sent.
 */
class h_2(private val file: File, val kind: Int, private val activity: Activity) : Runnable {
    override fun run() {
        file.share(file.name, "text/plain", activity)
    }
}
