/*
 * Writes one warning log line listing each video renderer held by the shared controller, numbered
 * from 1, with its tag, marker hash, replaced URI and string form; if there is no controller, it
 * logs length 0.
 */
package app.camera

import android.util.Log
import cn.garretix.sdk.IGarreTixController

object ActiveRendererLogger {
    fun logRenderers() {
        val videoRenderers = IGarreTixController.sharedInstance?.videoRenderers?.toList() ?: emptyList()

        val dataString = videoRenderers.mapIndexed { index, videoRenderer ->
            with(videoRenderer){
                "${index + 1}. TAG:${tag}, markerId: $markerNameMd5, replacedUri: $replacedUri, $this"
            }
        }.run {
            if (isEmpty()) "" else "\n" + joinToString("\n") + "\n"
        }

        val string = "videoRenderers(length: ${videoRenderers.size}):["

        Log.w("CameraAR-vr", "$string$dataString]")
    }
}
