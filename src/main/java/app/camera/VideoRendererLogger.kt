/*
 * Holds the model, tracker and controller of one marker session. finish builds one warning log
 * that lists every video renderer of the controller while holding the lock on the renderer list.
 */
package app.camera

import android.util.Log
import api.model.IndexModel
import cn.garretix.ImageTracker
import cn.garretix.sdk.IGarreTixController

class MarkerSession(
    val model: IndexModel,
    val tracker: ImageTracker,
    val arController: IGarreTixController,
) {
    fun finish() {
        val size = arController.videoRenderers.size
        // The digit count of size sets the zero padding. With 12 renderers the first entry is
        // tagged 01/12-[00], since index.inc() here does not change index.
        val length = size.toString().length
        var def = "------videoRenderers[$size]-----prepareMarkersComplete-------"
        synchronized(arController.videoRenderers) {
            var index = 0
            arController.videoRenderers.forEach { info ->
                val tag = "${index.inc().toString().padStart(length, '0')}/$size-" +
                        "[${index.toString().padStart(length, '0')}]. " +
                        "tag: ${"${info.tag}".padEnd(7, ' ')}, markerName-md5: ${info.markerNameMd5 ?: ""}"
                def += "\n$tag, $info, markerName: ${info.getMarkerName()}"
                // index advances only here, so the bracketed number is the zero-based position and
                // the prefix is one-based.
                index = index.inc()
            }
        }
        Log.w("CameraAR-imc", def)
    }
}
