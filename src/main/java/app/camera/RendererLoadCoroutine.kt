/*
 * After a 250 ms pause, shows step 2 and fills the fragment state from the renderer's data and
 * page index and from the config's video path. It then starts the upload.
 */
package app.camera

import android.net.Uri
import cn.garretix.sdk.VideoRenderer
import kotlinx.coroutines.delay

internal class RendererLoadCoroutine(private val fragment: OjivaykaFragment, private val renderer: VideoRenderer, private val markerConfig: MarkerConfiguration) {
	suspend fun invokeSuspend() {
		delay(250)
		fragment.showStep(2, false)
		fragment.state.model = renderer.data
		fragment.state.pageIndex = renderer.arMapIndex
		fragment.state.imageUri = Uri.parse(markerConfig.videoPath)
		fragment.state.upload()
	}
}
