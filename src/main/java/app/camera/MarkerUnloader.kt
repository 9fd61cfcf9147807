/*
 * Callback that removes one marker from the running session. It drops the key from the activator's
 * activated ids, calls lostBehaviour on each matching renderer and removes them under the list
 * lock, then unloads each type-1 media file listed in the model by its path.
 */
package app.camera

import api.model.IndexModel
import app.activation.Callback
import cn.garretix.sdk.IGarreTixController
import java.io.File
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getIntPartOfQR

class MarkerUnloader(
    val controller: IGarreTixController,
    val model: IndexModel?,
    val markerKey: Int,
    val markerPath: String
) : Callback {
    override fun call() {
        (controller.qrdelegate as? QrActivator)?.let { activator ->
            val ids = activator.activatedIds
            if (ids.contains(markerKey)) {
                ids.remove(markerKey)
            }
        }

        synchronized(controller.videoRenderers) {
            controller.videoRenderers
                .filter { it.data.meta.id.getIntPartOfQR() == markerKey }
                .forEach { it.lostBehaviour() }

            controller.videoRenderers.removeAll { it.data.meta.id.getIntPartOfQR() == markerKey }
        }

        model?.mediaTable
            ?.filter { it.type == 1 }
            ?.forEach { item ->
                var canonicalPath = File(markerPath, item.relativePath).canonicalPath
                // без базового пути маркер загружался по относительному пути
                if (markerPath.isEmpty()) {
                    // With an empty base, File resolves the child under the root, so the canonical
                    // path starts with a slash; trimming it gives back the relative form.
                    canonicalPath = canonicalPath.trimStart('/')
                }
                controller.unloadMarker(canonicalPath)
            }
    }
}
