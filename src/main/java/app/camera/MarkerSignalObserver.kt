/*
 * Reacts to a marker-in signal by scheduling a profile push message. The push is scheduled only
 * when it was not closed in the last day, the payload carries a video renderer with data, the
 * marker's company profile allows notifications and the marker passes the profile's meta filter.
 * The delay type picks the coroutine to launch. The job is stored on owner so that a newer marker
 * can cancel it.
 */
package app.camera

import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.activation.AppConstants
import cn.garretix.sdk.VideoRenderer
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import ru.talvomex.mmrs.loadLongVar
import ru.talvomex.mmrs.getIntPartOfQR

class MarkerSignalObserver(
@JvmField val owner: ProfilePushMessageViewHolder,
@JvmField val ac: FragmentActivity,
@JvmField val zis: ProfilePushMessageViewHolder,
) :
    Observer<Any> {

    override fun onChanged(map: Any) {
        Log.w("CameraAR-ppmvh", "SIGNAL_ON_MARKER_IN")
        val now = System.currentTimeMillis()
        // If the push was never closed, the default is now and hidden is 0, so the check passes.
        // Example: a close two hours ago gives 7200000, which is under 86400000, so it returns.
        val hidden = now - "profile_push_closed".loadLongVar(now)
        // The push stays hidden for a day after it was closed
        if (hidden > 0 && hidden < 86400000L) {
            return
        }
        // The payload must be a map holding a VideoRenderer under VIDEO_RENDERER_KEY. Otherwise
        // the signal is ignored.
        val map = map as? Map<*, *> ?: return
        val videoRenderer = map[AppConstants.VIDEO_RENDERER_KEY] as? VideoRenderer
        val ad = videoRenderer?.data ?: return
        val activationInfo = ad.meta

        val profile = owner.profilesById[activationInfo.companyId]
        // A missing profile, or a sendNotification value that is null or not positive, blocks the
        // push.
        if (profile == null || (profile.sendNotification ?: 0) <= 0) {
            return
        }

        val metas = profile.notificationMetas
        // A null or empty meta list lets every marker through. Otherwise the integer part of the
        // marker's QR id must be in the list.
        if (!metas.isNullOrEmpty() && !metas.contains(activationInfo.id.getIntPartOfQR())) {
            return
        }

        val delayType = profile.notificationDelay
        Log.w("CameraAR-ppmvh", "SIGNAL_ON_MARKER_IN $delayType ")

        // Each branch cancels the old profileSource and clears it before storing the new
        // job, so only the latest marker's job is kept. Unknown delay types change nothing.
        when (delayType) {
            "after_video" -> {
                val tag = videoRenderer.tag
                // The after_video delay starts a job only for renderers tagged DDD or EFFECT.
                // Other tags leave any existing job running.
                if (tag == VideoRenderer.TAG.DDD || tag == VideoRenderer.TAG.EFFECT) {
                    owner.profileSource?.cancel()
                    owner.profileSource = null

                    owner.profileSource =
                        ac.lifecycleScope.launch { pushSignalCoroutine(zis, profile) }
                }
            }
            "3s" -> {
                owner.profileSource?.cancel()
                owner.profileSource = null
                owner.profileSource = ac.lifecycleScope.launch {
                        profileMarkerInDelay3s(
                            zis,
                            profile
                        )
                    }
            }
            "10s" -> {
                owner.profileSource?.cancel()
                owner.profileSource = null
                owner.profileSource = ac.lifecycleScope.launch {
                        profileMarkerInDelay10s(
                            zis,
                            profile
                        )
                    }
            }
        }
    }

}
