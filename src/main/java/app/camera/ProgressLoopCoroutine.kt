/*
 * Redraws an upload preview about every 100 ms while the coroutine is active and the state stays
 * UPLOADING. lastTimestamp over lastUpdateMillis, clamped to 0..1, sets the radial bar, and both
 * values are shown as byte counts.
 */
package app.camera

import android.widget.TextView
import app.camera.UploadPreviewHolder
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.view.RadialProgressBar
import kotlin.math.max
import kotlin.math.min

suspend fun ProgressLoopCoroutine(viewHolder: UploadPreviewHolder, progressIndicator: RadialProgressBar, sizeTextView: TextView) = coroutineScope {
    while (isActive && viewHolder.viewData?.state == UploadState.UPLOADING) {
        val causeMax = 1.0
        // For example, 512 of 2048 gives 0.25, so the bar is set to a quarter of
        // progressIndicator.max.
        val causeValue = min(causeMax, viewHolder.lastTimestamp.toDouble() / viewHolder.lastUpdateMillis)
        val value = max(0.0, causeValue)

        progressIndicator.updateProgress(progressIndicator.max * value)
        sizeTextView.text = viewHolder.lastTimestamp.humanReadableByteCount() + " / " + viewHolder.lastUpdateMillis.humanReadableByteCount()

        delay(100)
    }
}
