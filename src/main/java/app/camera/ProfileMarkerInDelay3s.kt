/*
 * Waits three seconds without blocking, then refreshes the holder's view with the profile data;
 * cancelling the coroutine during the wait skips the refresh.
 */
package app.camera

import android.util.Log
import app.profiles.ProfileData
import kotlinx.coroutines.delay
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder

internal suspend fun profileMarkerInDelay3s(holder: ProfilePushMessageViewHolder, data: ProfileData) {
    Log.w("CameraAR-ppmvh", "SIGNAL_ON_MARKER_IN 3 sec")
    delay(3000L)
    ProfilePushMessageViewHolder.updateView(holder, data)
}
