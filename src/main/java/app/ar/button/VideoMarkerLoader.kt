/*
 * Creates one MarkerOverlayView for the model entry at index and, when a renderer exists, attaches
 * it along with its default layout rect. It sets the marker name from the marker's media file path
 * under the order directory. It then appends the view to arController.videoRenderers inside a
 * block synchronized on that list.
 */
package app.ar.button

import api.model.IndexModel
import cn.garretix.sdk.IGarreTixController
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.getIntPartOfQR
import video.matcher.VideoRendererSetup
import java.io.File
import java.io.IOException

/**
 * Загрузчик рендерера видео-маркера (разновидность [VideoRendererSetup]):
 * создаёт [MarkerOverlayView] с путём к маркеру, передаёт ему
 * [cn.garretix.sdk.VideoRenderer] и регистрирует рендерер в контроллере GarreTix.
 */
class VideoMarkerLoader(
    index: Int, controller: IGarreTixController, model: IndexModel
) : VideoRendererSetup(index, controller, model) {
    /**
     * canonicalPath resolves the path against the file system and can throw IOException, which
     * passes to the caller.
     */
    @Throws(IOException::class)
    override fun setupRenderer(track: Int) {
        val view = MarkerOverlayView(model, index)
        val renderer = this.renderer
        if (renderer != null) {
            view.videoRect = renderer.defaultLayout
            view.videoRenderer = renderer
        }
        var markerPath = ""
        // The name stays empty when the index has no marker, no application context is available,
        // or mediaTable has no entry for the markerId.
        val marker = model!!.arMap?.get(index)
        if (marker != null) {
            val context = MyApp.instance?.applicationContext
            if (context != null) {
                val orderDir = context.getIDDirectoryURL(model.meta.id.getIntPartOfQR())
                val media = model.mediaTable?.get(marker.markerId)
                if (media != null) markerPath =
                    File(orderDir, media.relativePath)
                        .canonicalPath.replace(".", "")
            }
        }
        if (markerPath.length == 0) {
            view.setMarkerName("")
        } else {
            view.setMarkerName(markerPath)
        }

        // Adds happen under the list's own lock, so other code synchronizing on the same list
        // never overlaps with this add.
        synchronized(arController.videoRenderers) {
            arController.videoRenderers
                .add(view)
        }
    }
}
