/*
 * Polls every 30 ms for a renderer with the marker's id and a non-empty name hash. The first hit
 * goes to the activity's trigger controller and ends the loop.
 */
package app.camera

import api.model.IndexModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity

suspend fun CoroutineScope.markerLookupCoroutine(activity: CameraActivity, marker: IndexModel) {


    if (!isActive) return

    while (true) {
        delay(30)

        // A missing controller, renderer list or match gives an empty string, so polling goes on
        // until the coroutine is cancelled.
        val markerMd5 = activity.controller?.videoRenderers?.let { renderers ->
            var str = ""
            synchronized(renderers) {
                str = renderers.firstOrNull { renderer ->
                    renderer.data.meta.id == marker.meta.id
                }?.markerNameMd5 ?: ""
            }
            str
        } ?: ""

        if (markerMd5.length > 0) {
            activity.triggerController.trigger(marker, markerMd5)
            break
        }

        if (!isActive) return

    }
}
