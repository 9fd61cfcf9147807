/*
 * Observer that reveals the header menu and then reloads the push-message holder stored as the tag
 * of the viewPushMessage view.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import animation.EaseInterpolator
import ru.talvomex.mmrs.animations.Ease
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder

class HeaderMenuObserver(
    private val activity: CameraActivity,
    private val headerView: View
) : Observer<Any> {

    override fun onChanged(data: Any) {
        Log.w("CameraAR-ac", "ACTIVATION_COMPLETE_EVENT headerMenu unlock alpha = 1 $activity")
        headerView.visibility = View.VISIBLE
        headerView.isClickable = true
        headerView.clearAnimation()
        // Scale is reset to 0.9 so the header grows to full size. Alpha is not reset, so it fades
        // from whatever value it has now.
        headerView.scaleX = 0.9f
        headerView.scaleY = 0.9f
        headerView.animate()
            .alpha(1.0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(300L)
            .setInterpolator(EaseInterpolator(Ease.QUINT_OUT))

        val rootView = activity.findViewById<View>(R.id.viewPushMessage)
        // Nothing is reloaded if the view is missing or its tag is not a
        // ProfilePushMessageViewHolder.
        val holder = rootView?.tag as? ProfilePushMessageViewHolder
        holder?.reload2()
    }
}
