package app.view.anim

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.talvomex.mmrs.view.RadialProgressBar
import kotlin.math.abs

/**
 * Every 30 ms moves the shown progress by [percent] of the remaining distance to the target;
 * once it is within 0.5 of the target, snaps to it and cancels [RadialProgressBar.loadJob].
 */
suspend fun ProgressAnimCoroutine.animatedProgress(scope: CoroutineScope, percent: Double) {
    val task = scope
    while (task.isActive) {
        // Eases toward the target. With target 100, start 0 and percent 0.2, this gives 20, 36,
        // 48.8 and so on.
        lastProgress = (targetProgress - lastProgress) * percent + lastProgress
        // A redraw happens only when the integer progress changes.
        val changed = lastProgress.toInt() != progress
        progress = lastProgress.toInt()
        if (changed) invalidate()
        delay(30)
        if (abs(targetProgress - lastProgress) < 0.5) {
            progress = targetProgress.toInt()
            invalidate()
            loadJob?.cancel()
            loadJob = null
        }
    }
}

/**
 * The extension functions in this file apply to RadialProgressBar.
 */
typealias ProgressAnimCoroutine = RadialProgressBar
