/*
 * A Choreographer frame callback that asks the camera activity to update its lifetime visibility
 * each time it is posted.
 */
package app.camera

import android.view.Choreographer
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity

class FrameTickCallback(val activity: CameraActivity) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        activity.updateLifetimeVisibility()
    }
}
