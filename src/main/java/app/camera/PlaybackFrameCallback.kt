/*
 * When the Choreographer delivers the frame this callback was posted for, asks
 * FullscreenVideoActivity.timerPulse to refresh the current-time text, the duration text and the
 * seek bar.
 */
package app.camera

import android.view.Choreographer
import android.widget.SeekBar
import android.widget.TextView
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoActivity

class PlaybackFrameCallback(val activity: FullscreenVideoActivity, val timerTextView1: TextView, val durationTextView2: TextView, val seekBar: SeekBar): Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        activity.timerPulse(timerTextView1, durationTextView2, seekBar)
    }
}
