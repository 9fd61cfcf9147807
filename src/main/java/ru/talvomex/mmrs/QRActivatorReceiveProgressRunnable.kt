/*
 * Updates a download progress dialog from one snapshot of byte counts. The bar shows the received
 * fraction mapped into an offset-plus-amplitude slice of 0 to 100. When the second text view is
 * visible, its text is rebuilt with the session id, bytes received over expected, the speed and an
 * estimated wait.
 */
package ru.talvomex.mmrs

import android.app.Activity
import android.view.View

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class QRActivatorReceiveProgressRunnable(private val offset: Double,
                                         private val amplitude: Double,
                                         private val receivedBytes: Long,
                                         private val expectedBytes: Long,
                                         private val customProgress: AlertController.CustomProgress,
                                         private val context: Activity,
                                         private val session: QRActivatorSession) : Runnable {
    override fun run() {
        // The fraction is capped at 1 so overshoot cannot pass offset plus amplitude; e.g. offset
        // 0.5, amplitude 0.5 and 30 of 60 bytes give (0.5 + 0.5 * 0.5) * 100 = 75.
        customProgress.progressBar.progress =
            ((offset + min(1.0, receivedBytes.toDouble() / expectedBytes.toDouble()) * amplitude) * 100.0).toInt()
        if (customProgress.textView2 != null) {
            if (customProgress.textView2!!.visibility == View.VISIBLE) {
                customProgress.textView2?.text = ""
                // Speed is floored at 0.001 so a zero speed yields a very large but finite
                // estimate instead of a division by zero.
                val remainingSec = (expectedBytes - receivedBytes).toDouble() / max(
                    customProgress.speed,
                    0.001)
                // remaining time in seconds, rounded up to a multiple of 5
                val infoMinutes = (ceil(remainingSec / 5.0) * 5.0).toInt()

                // infoMinutes holds a count of seconds here: 127 s rounds up to 130, so minutes is
                // 2 and seconds is 10, shown as 02:10.
                val seconds = infoMinutes % 60
                val minutes = infoMinutes / 60
                var minutesStr = context.resources.getString(R.string.minutes)
                val speedStr = context.resources.getString(R.string.speed)
                val psStr = context.resources.getString(R.string.ps)
                val waitStr = context.resources.getString(R.string.wait)
                // Waits longer than 60 minutes show as a "60+" label followed by the minutes
                // string instead of mm:ss.
                if (minutes > 60) {
                    minutesStr = "60+ $minutesStr"
                } else {
                    minutesStr = String.format("%02d:%02d", minutes, seconds)
                }


                // The received figure comes from the progress object's current byte count, while
                // the expected figure comes from this snapshot.
                val text = StringBuilder("${session.idInt}\n")
                    .append(customProgress.currentReceivedBytes.humanReadableByteCount())
                    .append("/")
                    .append(expectedBytes.humanReadableByteCount())
                    .append("\n")
                    .append(speedStr)
                    .append(": ")
                    .append(customProgress.humanReadableSpeed)
                    .append(psStr)
                    .append("\n")
                    .append(waitStr)
                    .append(": ")
                    .append(minutesStr)
                    .toString()

                customProgress.textView2?.text = text
            }
        }
    }
}
