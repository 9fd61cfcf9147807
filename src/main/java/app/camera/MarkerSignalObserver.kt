package app.camera

import android.util.Log
import androidx.fragment.app.v_2
import androidx.lifecycle.u_2
import app.activation.AppConstants
import cn.garretix.sdk.VideoRenderer
import H.n_2
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import ru.talvomex.mmrs.getLongPref
import ru.talvomex.mmrs.parseOrderId
import z4.F_2

/**
 * The delay jobs receive zis, while the running job is stored on owner.profileSource.
 */
class MarkerSignalObserver(
@JvmField val owner: ProfilePushMessageViewHolder,
@JvmField val ac: v_2,
@JvmField val zis: ProfilePushMessageViewHolder,
) :
    u_2<Any> {

    override fun onChanged(map: Any) {
        Log.w("CameraAR-ppmvh", "SIGNAL_ON_MARKER_IN")
        val now = System.currentTimeMillis()
        // If the push was never closed, the default is now, so hidden is 0 and nothing is
        // suppressed. If it was closed 2 hours ago, hidden is 7,200,000 ms, which is below
        // 86,400,000, so the signal is dropped.
        val hidden = now - getLongPref("profile_push_closed", now)
        // The push stays hidden for a day after it was closed
        if (hidden > 0 && hidden < 86400000L) {
            return
        }
        // A payload without a map, a VideoRenderer or its data is ignored.
        val map = map as? Map<*, *> ?: return
        val videoRenderer = map[AppConstants.VIDEO_RENDERER_KEY] as? VideoRenderer
        val ad = videoRenderer?.data ?: return
        val activationInfo = ad.meta

        val profile = owner.profilesById[activationInfo.profileId]
        // A null sendNotification counts as 0, and 0 disables the push.
        if (profile == null || (profile.sendNotification ?: 0) <= 0) {
            return
        }

        // A null or empty notificationMetas allows every order. Otherwise the parsed orderId must
        // be listed.
        if (!profile.notificationMetas.isNullOrEmpty() && !profile.notificationMetas.contains(activationInfo.orderId.parseOrderId())) {
            return
        }

        val delayType = profile.notificationDelay
        Log.w("CameraAR-ppmvh", "SIGNAL_ON_MARKER_IN $delayType ")

        // Each branch calls Z(null) on the old profileSource and clears it before storing the new
        // job, so only the latest marker's job is kept. Unknown delay types change nothing.
        when (delayType) {
            "after_video" -> {
                val tag = videoRenderer.tag
                // Only DDD and EFFECT renderers schedule the after_video push. Other tags keep the
                // existing job.
                if (tag == VideoRenderer.TAG.DDD || tag == VideoRenderer.TAG.EFFECT) {
                    owner.profileSource?.Z(null)
                    owner.profileSource = null

                    owner.profileSource =
                        F_2.g(n_2.s(ac), null, PushSignalCoroutine(zis, profile, null), 3)
                }
            }
            "3s" -> {
                owner.profileSource?.Z(null)
                owner.profileSource = null
                owner.profileSource = F_2.g(
                        n_2.s(ac),
                        null,
                        ProfileMarkerInDelay3s(
                            zis,
                            profile,
                            null
                        ),
                        3
                    )
            }
            "10s" -> {
                owner.profileSource?.Z(null)
                owner.profileSource = null
                owner.profileSource = F_2.g(
                        n_2.s(ac),
                        null,
                        ProfileMarkerInDelay10s(
                            zis,
                            profile,
                            null
                        ),
                        3
                    )
            }
        }
    }

}
