package app.camera

import android.view.View
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import cn.garretix.sdk.VideoRenderer

/**
 * Main-thread task chosen by kind: 0 hides the camera's feedback hint, 1 hides a faded-out push
 * view, 2 registers a business card's button colliders once its buttons exist.
 */
class UiTaskRunnable(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as CameraActivity).hideFeedbackHint()
            1 -> (target as ProfilePushMessageViewHolder).itemView.visibility = View.GONE
            else -> (target as VideoRenderer).initCollidersIfNeed()
        }
    }
}
