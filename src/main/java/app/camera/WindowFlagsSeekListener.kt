package app.camera

import android.util.Log
import android.widget.SeekBar
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.setWindowFlag

/**
 * flags holds the window flags that any odd, negative or above-10 progress restores.
 */
internal class WindowFlagsSeekListener(private val activity: CameraActivity, private val flags: Int) : SeekBar.OnSeekBarChangeListener {
	override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
		// Progress set from code is ignored, so only user drags change window flags.
		if (!fromUser) return
		
		// Even steps add a single window flag; any other step restores the original flags
		when (progress) {
			0 -> activity.setWindowFlag(134217728, true)
			2 -> activity.setWindowFlag(512, true)
			4 -> activity.setWindowFlag(Int.MIN_VALUE, true)
			6 -> activity.setWindowFlag(2, true)
			8 -> activity.setWindowFlag(4, true)
			10 -> activity.setWindowFlag(256, true)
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
