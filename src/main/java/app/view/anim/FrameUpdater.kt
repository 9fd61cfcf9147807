/*
 * Choreographer frame callback that asks the controller to update its progress; it runs once per
 * posting and does not re-post itself.
 */
package app.view.anim

import android.view.Choreographer
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer

class FrameUpdater(val controller: VideoPlayerControllerViewPlusMediaPLayer) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        controller.updateProgress()
    }
}
