/*
 * Loads the AR markers of a session's model into its AR controller and builds a renderer for each,
 * chosen by media type and product category. call() walks arMap by index, resolves each marker's
 * media from mediaTable, builds an image path under markerDir and loads it into the session
 * tracker. Afterwards the controller's video renderers are sorted and session.finish() is called,
 * but only when the loop runs to its end.
 */
package app.camera

import android.util.Log
import ru.talvomex.mmrs.api.MediaType
import api.model.ProductType
import app.activation.Callback
import app.ar.button.VideoMarkerLoader
import app.camera3.RenreBexItemLoader
import app.marker.MarkerEffectVideo
import cn.garretix.sdk.VideoRenderer
import java.io.File
import ru.talvomex.mmrs.mediaItemAt
import video.matcher.VideoRendererSetup

class MarkerLoader2(
    private val session: MarkerSession,
    private val markerDir: String
) : Callback {

    override fun call() {
        // A model without arMap or mediaTable returns before finish() is called.
        val markers = session.model.arMap ?: return
        val media = session.model.mediaTable ?: return

        markers.forEachIndexed { index, marker ->
            val mediaItem = media.getOrNull(marker.markerId) ?: return@forEachIndexed
            val markerItem = marker.mediaItemAt(0, media)
            // If the first media item is missing, the type falls back to the value 2. An unmatched
            // type value returns from call() itself, not just from this iteration, because
            // forEachIndexed is inline.
            val type = markerItem?.type ?: 2
            val effectType = MediaType.values().firstOrNull { it.value == type } ?: return

            val rawPath = File(markerDir, mediaItem.relativePath).canonicalPath
            // Without a base directory the leading '/' is stripped from the path
            val absolutePath = if (markerDir.isEmpty()) rawPath.trimStart('/') else rawPath

            when (effectType) {
                MediaType.LAYOUT -> {
                    session.arController.loadFromImage(session.tracker, absolutePath)
                    MarkerLayoutLoader(index, session.arController, session.model).apply {
                        absolutePrefixPath = markerDir
                        prepareLayout()
                    }
                }
                else -> {
                    Log.w("CameraAR-imc", "load marker in AR [$index] \"$absolutePath\"")
                    // The path is unloaded before it is reloaded. A nonzero result returns from
                    // call(), so no renderer is built and later markers, the sort and finish() are
                    // skipped.
                    val removed = session.arController.unloadMarker(absolutePath)
                    session.arController.loadFromImage(session.tracker, absolutePath)
                    if (removed != 0) {
                        return
                    }

                    val category = session.model.meta.category
                    // A category missing from ProductType.byCode also ends call().
                    val product = ProductType.byCode[category] ?: return

                    when (product) {
                        ProductType.FLAER -> {
                            Log.w("CameraAR-imc", "create marker MarkerFlaer($index)")
                            VideoMarkerLoader(index, session.arController, session.model).apply {
                                absolutePrefixPath = markerDir
                                setupRenderers()
                            }
                        }
                        ProductType.CARD -> {
                            Log.w("CameraAR-imc", "create marker MarkerVisitka($index)")
                            VideoRendererSetup(index, session.arController, session.model).apply {
                                absolutePrefixPath = markerDir
                                setupRenderers()
                            }
                        }
                        ProductType.NONE, ProductType._3D -> {
                            Log.w("CameraAR-imc", "create marker ZodiakMarker($index)")
                            RenreBexItemLoader(index, session.arController, session.model).apply {
                                absolutePrefixPath = markerDir
                                createRenderer()
                            }
                        }
                        else -> {
                            Log.w("CameraAR-imc", "create marker MarkerEffectVideo($index)")
                            MarkerEffectVideo(index, session.arController, session.model).apply {
                                absolutePrefixPath = markerDir
                                build()
                            }
                        }
                    }
                }
            }
        }

        // Renderers are ordered by markerNameMd5, then by tag. Holding the list's monitor only
        // excludes code that synchronizes on the same list.
        synchronized(session.arController.videoRenderers) {
            session.arController.videoRenderers.sortWith(
                compareBy<VideoRenderer>({ it.markerNameMd5 }, { it.tag })
            )
        }

        session.finish()
    }
}
