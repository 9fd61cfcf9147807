package app.camera

import android.view.View
import cn.garretix.sdk.VideoRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Keeps the buffering indicator shown while the marker video it was started for stands still,
 * and hides it once the playback position moves on (or the video is gone).
 */
internal suspend fun CoroutineScope.videoPositionCoroutine(progress: View, renderer: VideoRenderer) {
    progress.visibility = View.VISIBLE
    var last = -1
    while (isActive) {
        val position = renderer.video?.currentPosition() ?: break
        if (last >= 0 && position != last) break
        last = position
        delay(100L)
    }
    progress.visibility = View.GONE
}
