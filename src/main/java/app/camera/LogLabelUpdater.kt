/*
 * Keeps the export and delete log labels showing the size of app_log.txt in the root directory,
 * polling once per second until the coroutine is cancelled.
 */
package app.camera

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.getRootDirectory
import java.io.File

// Refreshes the log labels with the current log file size every second; stops once a label is missing.
suspend fun CoroutineScope.updateLogLabels(exportView: TextView?, deleteView: TextView?) {
    while (this.isActive) {
        // length() gives 0 for a missing file; if the size text comes back null it becomes empty
        // and the labels lose their parenthesised suffix, reading just "export log".
        val logSize = (File("".getRootDirectory(), "app_log.txt").length()).humanReadableByteCount() ?: ""
        // let returns Unit after setting the text, so exportLabel is null only when the view
        // itself is null.
        val exportLabel = exportView?.let { textView ->
            textView.text = "export log" + (if (logSize.length > 0) " ($logSize)" else "")
        }
        if (exportLabel == null) break

        val deleteLabel = deleteView?.let { textView ->
            textView.text = "delete log" + (if (logSize.length > 0) " (${logSize})" else "")
        }
        if (deleteLabel == null) break

        delay(1000L)
    }
}
