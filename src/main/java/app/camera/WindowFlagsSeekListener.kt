/*
 * Switches window flags from a seek bar, but only on user moves. Even positions 0 to 10 each turn
 * on one layout flag, and touch start and stop only log.
 */
package app.camera

import android.util.Log
import android.widget.SeekBar
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.setWindowFlag
import android.view.WindowManager

internal class WindowFlagsSeekListener(private val activity: CameraActivity, private val flags: Int) : SeekBar.OnSeekBarChangeListener {
	override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
		// Progress set from code returns here and never touches the window.
		if (!fromUser) return
		
		// Even steps add a single window flag; any other step restores the original flags
		when (progress) {
			0 -> activity.setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true)
			2 -> activity.setWindowFlag(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, true)
			4 -> activity.setWindowFlag(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, true)
			6 -> activity.setWindowFlag(WindowManager.LayoutParams.FLAG_DIM_BEHIND, true)
			8 -> activity.setWindowFlag(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, true)
			// In the else branch, setFlags with mask -1 overwrites every flag bit with the
			// captured flags, so a step such as 3 drops anything the even steps added.
			10 -> activity.setWindowFlag(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, true)
			else -> activity.window.setFlags(flags, -1)
		}
	}
	
	override fun onStartTrackingTouch(seekBar: SeekBar) {
		Log.w("want", "WINDOW FLAGS ... flagsSeekBar onStartTrackingTouch")
	}
	
	override fun onStopTrackingTouch(seekBar: SeekBar) {
		Log.w("want", "WINDOW FLAGS ... flagsSeekBar onStopTrackingTouch")
	}
}
