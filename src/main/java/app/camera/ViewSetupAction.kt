/*
 * When invoked, fills the activity's views: the push token field, a MirrorsHealthChecker listing
 * grouped by key, and a fade and scale-in of the close button. Each view lookup is nullable, so a
 * missing view is skipped.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.view.View
import android.widget.EditText
import android.widget.TextView
import activation.ActivationAPIUploadBodyData
import api.model.MirrorsHealthChecker
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity

internal class ViewSetupAction(private val activity: CameraActivity) : (View) -> Unit {
	override fun invoke(it: View) {
		activity.findViewById<EditText>(R.id.pushTokenText)?.setText(ActivationAPIUploadBodyData.pushToken)
		
		activity.findViewById<TextView>(R.id.mirrorihChekerList)?.apply {
			text = buildList {
				// A header is added whenever the key differs from the previous entry, so one key's
				// entries group only if they are adjacent.
				var lastKey = ""
				MirrorsHealthChecker.entries.forEachIndexed { _, v ->
					if (lastKey != v.key) {
						lastKey = v.key
						add("$lastKey mirrors:")
					}
					
					// A patched entry shows "+" even when it is also the default.
					val prefix = if (v.patched) "+" else if (v.is_default) "-" else " "
					val error = if (v.is_error) " er" else ""
					add("$prefix ${v.host} ping: ${v.ping}$error")
				}
			}.joinToString("\n")
		}
		
		activity.findViewById<View>(R.id.dilog_close_button)?.apply {
			visibility = View.VISIBLE
			
			alpha = 0f
			scaleX = 0.95f
			scaleY = 0.95f
			
			animate().apply {
				alpha(1f)
				scaleX(1f)
				scaleY(1f)
				duration = 300
			}
		}
	}
}
