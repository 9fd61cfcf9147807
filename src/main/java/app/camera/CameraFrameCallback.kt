/*
 * On each Choreographer frame it is posted for, asks the activity to update video progress.
 */
package app.camera

import android.view.Choreographer
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity

class CameraFrameCallback(val activity: CameraActivity)  : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        activity.updateVideoProgress()
    }
}
