/*
 * Polls the fragment's upload state every 100 ms until the coroutine is cancelled, and acts only
 * while pageCount is 2. A true uploadSucceeded shows step 4 and saves the marker config with the
 * done flag. False shows an error dialog, shows step 5 and saves without that flag. Null treats a
 * finished state like success, or else copies progress from the matching UploadTask into the state
 * and redraws the bar and byte counter.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.view.RadialProgressBar
import kotlin.math.min

internal class ProgressPollCoroutine(private val fragment: OjivaykaFragment, private val progressBar: RadialProgressBar?, private val statusView: TextView?) {
	suspend fun invokeSuspend() {
		// Polls the upload state every 100 ms while the coroutine is active
		while (currentCoroutineContext().isActive) {
			val state = fragment.state
			
			when (state.pageCount) {
				2 -> {
					when (state.uploadSucceeded) {
						true -> {
							fragment.showStep(4, false)
							
							MarkerConfigurator.saveConfig(
								fragment.markerId, null, null, null, true, fragment.getMarkerData()?.meta?.limit, fragment.state.pageCount)
						}
						
						false -> {
							fragment.j()?.let { context ->
								val messageItems = generateSequence(state.error) {
									// The chain follows cause links only while the cause is an
									// Exception, so an Error or null cause ends it.
									if (it.cause is Exception) it.cause else null
								}.toList()
								
								// The joined messages are cut to 1,024 characters, e.g. a
								// 3,000-character join keeps its first 1,024, before the full
								// stack trace is appended.
								var errorMessage = messageItems.joinToString("\n") { it.toString() }.let { it.substring(0 until min(1_024, it.length)) }
								errorMessage += "\n" + state.error?.let { it.stackTraceToString() }
								
								Log.e("CameraAR-of", "errorMessage: $errorMessage")
								
								AlertDialog.Builder(context, R.style.AlertDialogTheme)
									.setTitle(getLocalizedString("error"))
									.setMessage(errorMessage)
									.setPositiveButton(getLocalizedString("share"), ErrorDialogListener(errorMessage, fragment))
									.create()
									.also {
										it.show()
										it.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(C.g_2.b(context.resources, R.color.orange))
										it.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(C.g_2.b(context.resources, R.color.orange))
									}
							}
							
							fragment.showStep(5, false)
							
							MarkerConfigurator.saveConfig(fragment.markerId, null, null, null, null, fragment.getMarkerData()?.meta?.limit, fragment.state.pageCount)
						}
						
						null -> if (state.finished) {
							fragment.showStep(4, false)
							MarkerConfigurator.saveConfig(fragment.markerId, null, null, null, true, fragment.getMarkerData()?.meta?.limit, fragment.state.pageCount)
						} else {
							// The task map is read under its own lock with the key "ojivayka_"
							// plus the state key; a missing task leaves the state as it was.
							synchronized(UploadTask.tasks) { UploadTask.tasks["ojivayka_" + state.key] }?.let {
								state.scale = it.progress
								// endTime receives total bytes and startTime uploaded bytes, which
								// the status text shows as "uploaded / total".
								state.endTime = it.totalBytes
								state.startTime = it.uploadedBytes
								state.finished = it.finished
								if (it.finished) state.uploadSucceeded = true
							}
							
							// Progress is multiplied by 100 for the bar, e.g. 0.42 becomes 42.0.
							progressBar?.updateProgress(state.scale * 100.0)
							
							statusView?.text = state.startTime.humanReadableByteCount() + " / " + state.endTime.humanReadableByteCount()
						}
					}
				}
			}
			
			delay(100)
		}
	}
}
