package app.camera

import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import app.animation.EaseInterpolator
import app.animation.EaseType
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
        // Any running animation is stopped first, so the header always grows from 0.9 to 1 rather
        // than from a half-finished state.
        headerView.clearAnimation()
        headerView.scaleX = 0.9f
        headerView.scaleY = 0.9f
        headerView.animate()
            .alpha(1.0f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(300L)
            .setInterpolator(EaseInterpolator(EaseType.QUINT_OUT))

        val rootView = activity.findViewById<View>(2114388132)
        // Reload is skipped when the view is absent or its tag is not a
        // ProfilePushMessageViewHolder.
        val holder = rootView?.tag as? ProfilePushMessageViewHolder
        holder?.reload2()
    }
}
