package app.camera

import android.util.Log
import androidx.lifecycle.Observer
import app.activation.AppConstants
import app.profiles.ProfileData
import kotlinx.coroutines.delay
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import ru.talvomex.mmrs.observeForever
import ru.talvomex.mmrs.removeObserve

/**
 * The "after_video" push: waits until a marker video has played to its end, then shows the
 * profile push. Cancelling the job (a new marker, all markers lost) drops the push.
 */
internal suspend fun pushSignalCoroutine(holder: ProfilePushMessageViewHolder, data: ProfileData) {
    Log.w("CameraAR-ppmvh", "SIGNAL_ON_MARKER_IN after_video")
    var ended = false
    val observer = Observer<Any> { ended = true }
    AppConstants.SIGNAL_VIDEO_PLAY_END.observeForever(observer)
    try {
        while (!ended) delay(100L)
    } finally {
        AppConstants.SIGNAL_VIDEO_PLAY_END.removeObserve(observer)
    }
    ProfilePushMessageViewHolder.updateView(holder, data)
}
