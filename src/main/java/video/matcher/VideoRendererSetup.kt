/*
 * Builds and registers the renderers for one AR map entry. A renderer class is chosen from the
 * media table type of the entry's first media content. The renderer then gets its layout, media
 * item and file paths, is initialised, and is added to the controller's shared list. setupRenderer
 * then registers a VisitkaBehaviour for the marker and links the renderer when one exists. If the
 * media table, the AR map entry or its media content is missing, nothing at all is registered.
 */
package video.matcher

import api.model.IndexModel
import api.model.ArMapItem
import app.camera.ArItemBase
import app.camera.MarkerConfigurator
import app.camera.MaskLoader
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoMaskedRenderer
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk.VideoWithAlphaRenderer
import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer
import java.io.File

open class VideoRendererSetup(
    index: Int,
    arController: IGarreTixController,
    model: IndexModel
) : ArItemBase(index, arController, model) {

    /**
     * Set only by setupRenderers. setupRenderer reads it to link the behaviour, so without a prior
     * renderer the behaviour is left unlinked.
     */
    protected var renderer: VideoRenderer? = null

    fun setupRenderers() {
        if (model.mediaTable == null) return
        val item: ArMapItem = model.arMap?.let {
            it.getOrNull(index)
        } ?: return
        // The first media content value is the media table index of the content to play.
        val roundNumber = item.mediaContent.firstOrNull() ?: return
        // Example: mediaContent [5] with markerId 5 builds no renderer; only the behaviour below
        // is registered.
        if (roundNumber != item.markerId) {
            val mediaTable = model.mediaTable
            val arMap = model.arMap
            // The properties are read into locals so the null checks smart-cast them.
            if (mediaTable != null && arMap != null) {
                // In range, because getOrNull at this index already succeeded.
                val itemMediaArt = arMap[index]
                val mediaTableItem = mediaTable[roundNumber]
                // Media types 10 and 11 use an alpha video renderer (10 laid out horizontally), 13 an object renderer
                val rendererMain =
                    when (mediaTableItem.type) {
                        10, 11 ->
                            VideoWithAlphaRenderer(
                                model,
                                index
                            ).apply {
                                this.horizontalLayout = mediaTableItem.type == 10
                            }

                        13 -> ObjRenderer(model, index)
                        else -> if (itemMediaArt.mediaContent.size > 1 && itemMediaArt.mediaContent[1] < mediaTable.size
                        )
                            // Other types get a masked renderer when a second media content value
                            // is below the table size, e.g. [4, 2] with a three-item table.
                            // Otherwise they get a plain VideoRenderer.
                            VideoMaskedRenderer(
                                model,
                                index
                            ) else VideoRenderer(
                            model,
                            index,
                            false
                        )
                    }
                rendererMain.alwaysRaycastSuccess = true
                renderer = rendererMain
                val layout = rendererMain.layout
                layout[4] = 0.0f
                rendererMain.mediaTableItem = model.mediaTable!![roundNumber]
                // config becomes the marker's own media item, and its relative path seeds the
                // marker path.
                config = model.mediaTable!![item.markerId]
                var path: String = config!!.relativePath
                // With no prefix, both absolute paths are cleared and path stays relative.
                // Otherwise both are resolved and canonicalised, e.g. prefix /data/ar with m/a.jpg
                // gives /data/ar/m/a.jpg, and storage type 2 is set.
                if (absolutePrefixPath == null || absolutePrefixPath?.isEmpty() == true) {
                    rendererMain.mediaTableItem!!.absolutePath = ""
                    config!!.absolutePath = ""
                } else {
                    path = File(absolutePrefixPath, path).canonicalPath
                    rendererMain.storageType = 2
                    rendererMain.mediaTableItem!!.absolutePath =
                        File(absolutePrefixPath, rendererMain.mediaTableItem!!.relativePath).canonicalPath
                    config!!.absolutePath = path
                }

                // Every dot is removed, e.g. /data/ar/m/a.jpg becomes /data/ar/m/ajpg.
                renderer?.setMarkerName(path.replace(".", ""))

                // Initialised before it is added to the shared list, so other holders of the lock
                // never see an uninitialised renderer.
                renderer?.init()

                // Add renderer into shared list.
                synchronized(arController.videoRenderers) {
                    arController.videoRenderers.add(renderer!!)
                }

                // Repeats the masked condition. For types 10, 11 and 13 the safe cast yields null,
                // so no mask is loaded.
                if (itemMediaArt.mediaContent.size > 1 && itemMediaArt.mediaContent[1] < mediaTable.size
                ) {
                    val rendr = rendererMain as? VideoMaskedRenderer

                    rendr?.let {
                        // The mask is loaded only after the renderer is initialised and
                        // registered.
                        val file = MaskLoader.resolveMaskPath(it)
                        MaskLoader.loadMask(it, file, it.maskSize, it.maskId())
                    }
                }
                // Applied to every renderer built here, masked or not.
                MarkerConfigurator.applyConfig(rendererMain, rendererMain.markerNameMd5)
            }
        }
        // Runs for every entry that passed the early returns, including when the content equals
        // the marker.
        setupRenderer(item.markerId)
    }

    // Registers a VisitkaBehaviour for the marker item at [track].
    open fun setupRenderer(track: Int) {
        // Each call creates a new behaviour, so calling twice adds two entries to the shared list.
        val behavior = VisitkaBehaviour(model, index)
        if (renderer != null) {
            behavior.videoRect = renderer!!.defaultLayout
            behavior.videoRenderer = renderer
        }
        // Имя маркера
        if ("".isEmpty()) {
            // mediaTable must be non-null or the assertion throws. If absolutePrefixPath is null,
            // File resolves the relative path against the working directory, unlike
            // setupRenderers, which keeps it relative.
            config = model.mediaTable!![track]
            val absMarkerName: String =
                File(absolutePrefixPath, config!!.relativePath).canonicalPath
            behavior.setMarkerName(absMarkerName.replace(".", ""))
        } else {
            behavior.setMarkerName("")
        }

        // The same lock as in setupRenderers. Because setupRenderers calls this last, the
        // behaviour lands after its renderer.
        synchronized(arController.videoRenderers) {
            arController.videoRenderers.add(behavior)
        }
    }
}
