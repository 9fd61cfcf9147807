/*
 * Observer that schedules the profile push message after a video unless it was closed within the
 * last day. It reads the video from the event map and finds the profile by the model's companyId.
 * The profile needs a positive sendNotification and a notificationDelay of "after_video".
 */
package app.camera

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.activation.AppConstants
import app.renrebex.GarreTixVideo
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import ru.talvomex.mmrs.loadLongVar

class PushPromptObserver(
    private val owner: ProfilePushMessageViewHolder,
    private val fragmentActivity: FragmentActivity,
    private val pushHolder: ProfilePushMessageViewHolder
) : Observer<Any> {

    override fun onChanged(data: Any) {
        val now = System.currentTimeMillis()
        // With no stored value the default is now, so elapsed is 0 and nothing is suppressed. A
        // close two hours ago gives 7,200,000 ms, which returns.
        val shownAt = "profile_push_closed".loadLongVar(now)
        val elapsed = now - shownAt
        // Stay quiet for a day after the prompt was closed
        if (elapsed > 0L && elapsed < 86400000L) return

        val map = data as? Map<*, *> ?: return
        val renreBex = map[AppConstants.VIDEO_KEY] as? GarreTixVideo ?: return
        val indexModel = renreBex.data ?: return
        val profileId = indexModel.meta.companyId
        val profile = owner.profilesById[profileId] ?: return
        val sendNotification = profile.sendNotification
        if (sendNotification == null || sendNotification <= 0) return
        if (profile.notificationDelay != "after_video") return

        // The previous job is cancelled first, so each holder has only one pending update, and the
        // new one is bound to the activity's lifecycle.
        owner.profileSource?.cancel()
        owner.profileSource = null
        owner.profileSource = fragmentActivity.lifecycleScope.launch(
            block = { ProfilePushMessageViewHolder.updateView(pushHolder, profile) }
        )
    }
}
