/*
 * Looks up the video renderer for the fragment's marker, takes an order id from its data and loads
 * that marker's configuration. Each failed step logs a numbered warning and returns before any
 * fragment state changes. On success it copies the model, page index and video URI into the state
 * and starts the upload.
 */
package app.camera

import android.net.Uri
import android.util.Log
import kotlinx.coroutines.delay
import ru.talvomex.mmrs.getIntPartOfQR

internal class FinishAndLoadCoroutine(private val fragment: OjivaykaFragment) {
	suspend fun invokeSuspend() {
		val r = OjivaykaFragment.findVideoRenderer(fragment.markerId)
		
		if (r == null) {
			Log.w("CameraAR-of", "buttonFinishAndLoad onClick 1/4. (findRenderer(markerId)) FAIL")
			return
		}
		
		val newOrderId = r.data?.meta?.id?.getIntPartOfQR()
		
		if (newOrderId == null) {
			Log.w("CameraAR-of", "buttonFinishAndLoad onClick 2/4. (r.data?.meta?.id?.getIntPartOfQR()) FAIL")
			return
		}
		
		val newConfig = MarkerConfigurator.loadConfig(newOrderId, fragment.markerId)
		
		if (newConfig == null) {
			Log.w("CameraAR-of", "buttonFinishAndLoad onClick 3/4. (" + "OjivaykaMarkerConfigurator.load(" + fragment.markerId + ", " + newOrderId + "))" + " FAIL")
			return
		}
		
		fragment.state.model = r.data
		fragment.state.pageIndex = r.arMapIndex
		fragment.state.imageUri = Uri.parse(newConfig.videoPath)
		
		// The 250 ms delay suspends only this coroutine, so step 2 appears and the upload begins a
		// quarter second after the lookups succeed.
		delay(250)
		fragment.showStep(2, false)
		fragment.state.upload()
		
		Log.w("CameraAR-of", "buttonFinishAndLoad onClick (viewModel.upload()) OK")
	}
}
