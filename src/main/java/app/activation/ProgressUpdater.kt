/*
 * Runnable that updates the progress dialog for one download. It sets the percent from the
 * downloaded/total ratio mapped into a base-plus-scale range. When the message view is visible, it
 * rewrites that view with the session id, bytes received out of total, speed and estimated wait.
 */
package app.activation

import android.view.View
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.getLocalizedString
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class ProgressUpdater(
    private val baseProgress: Double, private val progressScale: Double,
    private val downloaded: Long, private val total: Long,
    private val progressHolder: DialogManager.ProgressDialog, private val session: QRActivatorSession
) : Runnable {
    override fun run() {
        // The ratio is capped at 1, scaled, offset and then multiplied by 100; for example, base
        // 0.5, scale 0.5 and 50 of 100 bytes give (0.5*0.5+0.5)*100 = 75.
        progressHolder.setProgressPercent((min(1.0, (downloaded.toDouble() / total)) * progressScale + baseProgress) * 100f)
        val tv = progressHolder.messageView
        tv?.takeIf { it.visibility == View.VISIBLE }?.let {
            it.text = ""
            // оставшееся время в секундах, округлённое вверх до кратного 5
            val remainingSeconds = (ceil((total - downloaded) / max(
                progressHolder.percent,
                0.001
            ) / 5.0) * 5).toInt()
            val hours = remainingSeconds / 60
            val minutes = remainingSeconds % 60
            val minStr = getLocalizedString("minutes")
            var speedSuf = ""
            var sbuf = ""
            var pToLeft = ""
            var waitStr = ""
            val speedStr = getLocalizedString("speed")
            val psStr = getLocalizedString("ps")
            waitStr = getLocalizedString("wait")
            // Both fields are zero-padded, so 125 gives "02:05"; once the first field exceeds 60,
            // as with 3661, the text becomes "60+" plus the localized minutes word.
            pToLeft = String.format("%02d:%02d", hours, minutes)
            if (hours > 60) pToLeft = "60+ $minStr"
            val sum = total.humanReadableByteCount()
            val dl = progressHolder.bytesReceived.humanReadableByteCount()
            sbuf = session.idInt.toString() + "\n" + dl + "/" + sum
            // The speed figure is taken from the dialog's title text.
            speedSuf += "\n" + speedStr + ": " + progressHolder.title
            sbuf += speedSuf + psStr + "\n" + waitStr + ": "
            sbuf += pToLeft
            it.text = sbuf
        }
    }
}
