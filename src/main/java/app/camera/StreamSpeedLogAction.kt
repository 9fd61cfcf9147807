/*
 * Shares the text "speed" plus the captured speed under the captured tag through the given
 * activity.
 */
package app.camera

import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.shareText

internal class StreamSpeedLogAction(private val tag: String, private val speed: Int, private val activity: CameraActivity) : () -> Unit {
	override fun invoke() {
		shareText(tag, "speed $speed", "Stream speed", activity)
	}
}
