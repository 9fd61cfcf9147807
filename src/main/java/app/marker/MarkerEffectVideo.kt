/*
 * Builds the renderers that draw one AR marker's media and registers them with the shared AR
 * controller. `build` resolves this marker's `arMap` entry against the media table, picks a
 * primary renderer class from the marker item's type and whether any content item is a mask, then
 * initializes it, adds it to `arController.videoRenderers` and loads its mask texture when mask
 * shaders are on. It then looks for an effect item in the same entry and, if found, builds a
 * second renderer linked to the primary one and registers it too. `configureRenderer` and
 * `configureDddRenderer` resolve file paths against `absolutePrefixPath`, so that path must be set
 * before `build` runs.
 */
package app.marker

import android.util.Log
import ru.talvomex.mmrs.api.MediaType
import api.model.IndexModel
import api.model.MediaTableItem
import app.camera.MarkerConfigurator
import app.camera.MaskLoader
import app.config.ConfigStore
import ar.mivedex.MarkerOverlay
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoMaskedRenderer
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk.VideoWithAlphaRenderer
import java.io.File
import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.mediaItemAt
import app.camera.hasVideoMarker
import app.camera.hasYValue
import ru.talvomex.mmrs.parseDateMillis
import ru.talvomex.mmrs.safe

/**
 * Each instance serves the marker at `index` in `config.arMap` and can add up to two renderers to
 * the controller's list: the primary one and, optionally, an effect.
 */
class MarkerEffectVideo(index: Int, arController: IGarreTixController, config: IndexModel) :
        MarkerOverlay(index, arController, config) {

    /**
     * Null when there is no media table, no `arMap` entry at `index`, or the marker item's type is
     * EFFECT_V or EFFECT_H, since those match no branch of the selection below.
     */
    var primaryRenderer: VideoRenderer? = null

    /**
     * Base directory that relative media paths are joined to; it is not assigned here. With a null
     * prefix, `File(null, child)` resolves the child on its own, so paths become relative to the
     * working directory.
     */
    var absolutePrefixPath: String? = null

    override fun build() {
        super.build()
        config.mediaTable?.let { mediaTable ->
            mediaTable.getOrNull(config.arMap?.getOrNull(index)?.markerId ?: 0)
        }
        primaryRenderer = config.mediaTable?.run {
            val arMapItem = config.arMap?.getOrNull(index) ?: return@run null
            val tableItem = arMapItem.mediaItemAt(0, this)

            // Items of type 4 and 5 are replaced by an empty item that only keeps the date and the buttons
            val finalTableItem = if (config.hasYValue() && !config.hasVideoMarker()
                    && listOf(4, 5).contains(tableItem?.type ?: -1)) {
                MediaTableItem.Empty.copy(
                    modifiedDate = tableItem?.modifiedDate ?: "",
                    buttons = tableItem?.buttons,
                )
            } else tableItem

            // Finds the first position in `mediaContent` whose item maps to MASK_AR; positions
            // past the end of the table count as type 0.
            val maskIndex = arMapItem.mediaContent.firstOrNull { position ->
                val mediaItem = getOrNull(position)
                (MediaType.values().firstOrNull { type -> type.value == (mediaItem?.type ?: 0) }
                    ?: MediaType.UNQNOWN) == MediaType.MASK_AR
            }
            val contentItem = arMapItem.mediaItemAt(arMapItem.mediaContent.indexOf(maskIndex ?: 1), this)
            // A missing item falls back to raw type 2 before the enum lookup, and values with no
            // matching enum entry become UNQNOWN.
            val markerType =
                MediaType.values().firstOrNull { type -> type.value == (finalTableItem?.type ?: 2) }
                    ?: MediaType.UNQNOWN
            val contentType =
                MediaType.values().firstOrNull { type -> type.value == (contentItem?.type ?: 0) }
                    ?: MediaType.UNQNOWN

            val possibleEffectTypes = listOf(MediaType.EFFECT_V, MediaType.EFFECT_H)
            // Every type except the two effect types, so the `in supportedContentTypes` branches
            // catch all marker types not handled earlier, UNQNOWN included.
            val supportedContentTypes = MediaType.values().toMutableList().filter { it !in possibleEffectTypes }

            // A mask among the content switches the video renderers to mask shaders; outside that,
            // `CONTENT_3D` always gets an `ObjRenderer`, whatever the content type.
            return@run when (contentType) {
                MediaType.MASK_AR -> when (markerType) {
                    MediaType.CONTENT_3D -> {
                        ObjRenderer(config, index).apply {
                            configureDddRenderer(this, finalTableItem)
                        }
                    }

                    MediaType.AR_ALPHA_VIDEO, MediaType.AR_ALPHA_V_VIDEO -> {
                        VideoWithAlphaRenderer(config, index).apply {
                            shouldUseMaskShaders = true
                            horizontalLayout = markerType == MediaType.AR_ALPHA_VIDEO
                            configureRenderer(this@apply, finalTableItem)
                            MarkerConfigurator.applyConfig(this, markerNameMd5)
                        }
                    }

                    in supportedContentTypes -> {
                        VideoMaskedRenderer(config, index).apply {
                            shouldUseMaskShaders = true
                            configureRenderer(this@apply, finalTableItem)
                            MarkerConfigurator.applyConfig(this, markerNameMd5)
                        }
                    }

                    else -> null
                }

                else -> when (markerType) {
                    MediaType.CONTENT_3D -> {
                        ObjRenderer(config, index).apply {
                            configureDddRenderer(this, finalTableItem)
                        }
                    }

                    MediaType.AR_ALPHA_VIDEO, MediaType.AR_ALPHA_V_VIDEO -> {
                        VideoWithAlphaRenderer(config, index).apply {
                            shouldUseMaskShaders = false
                            horizontalLayout = markerType == MediaType.AR_ALPHA_VIDEO
                            extra = "-1"
                            configureRenderer(this@apply, finalTableItem)
                            MarkerConfigurator.applyConfig(this, markerNameMd5)
                        }
                    }

                    in supportedContentTypes -> {
                        VideoRenderer(config, index, false).apply {
                            configureRenderer(this@apply, finalTableItem)
                            MarkerConfigurator.applyConfig(this, markerNameMd5)
                        }
                    }

                    else -> null
                }
            }
        }
        // The renderer is initialized before it is added to the shared list and before its mask is
        // loaded.
        primaryRenderer?.init()
        primaryRenderer?.run {
            // The controller's list is locked while adding, so the addition cannot interleave with
            // other code that synchronizes on the same list.
            synchronized(arController.videoRenderers) {
                Log.w("CameraAR-imc", "MarkerEffectVideo has been added to videoRenderers")
                arController.videoRenderers.add(this)
            }
        }
        // True only in the two MASK_AR video branches; renderers built in the other branches set
        // this flag to false or leave it at its default.
        if (primaryRenderer?.shouldUseMaskShaders == true) {
            Log.w("CameraAR-imc", "MarkerEffectVideo.loadMask ${MaskLoader.resolveMaskPath(primaryRenderer!!)}, at mask_texture_id: ${primaryRenderer?.mask_texture_id}")
            MaskLoader.loadMask(primaryRenderer!!, MaskLoader.resolveMaskPath(primaryRenderer!!),
                    primaryRenderer!!.maskSize, primaryRenderer!!.mask_texture_id)
        }

        config.run {
            val effectRenderer = mediaTable?.run {
                val mediaList = toList()
                val arMapItem = arMap?.getOrNull(index)
                // Takes the first item in this entry's content whose type is EFFECT_V or EFFECT_H;
                // positions outside the table are skipped, and no match means no effect renderer.
                val effectItem = arMapItem?.mediaContent?.firstNotNullOfOrNull { position ->
                    mediaList.getOrNull(position)
                        ?.takeIf { mediaItem ->
                            (MediaType.values().firstOrNull { type -> type.value == mediaItem.type }
                                ?: MediaType.UNQNOWN)
                                .let { type -> type == MediaType.EFFECT_V || type == MediaType.EFFECT_H }
                        }
                }

                effectItem?.run {
                    ContentRenderer(config, index).apply {
                        shouldUseMaskShaders = false
                        horizontalLayout = effectItem.type == 4
                        effectItem.effect?.run {
                            // The effect values are percentages, e.g. height "150" gives z =
                            // 1.5f. An unparseable value leaves apply early: the renderer is still
                            // created and registered, but none of the later settings,
                            // configureRenderer included, are applied.
                            z = height.toFloatOrNull()?.run { this / 100f } ?: return@apply
                            updateZ = true
                            // The depth test is 1 only when the primary renderer carries the DDD
                            // tag; with a video primary or none at all it is -1.
                            zTest = if (primaryRenderer?.tag == VideoRenderer.TAG.DDD) 1 else -1
                            raycastVisiblity = VideoRenderer.RaycastVisibility.RAY
                            effectExtraScale = size.toFloatOrNull()?.run { this / 100f } ?: return@apply
                            // A rotation that parses to NaN becomes 0f, but an unparseable
                            // rotation, like height and size, leaves apply early.
                            setRotateAngle(rotate.toFloatOrNull()?.run { takeIf { !isNaN() } ?: 0f } ?: return@apply)
                            this@apply.setCrop(this.crop)
                            squareAlpha = if (this.square) 1f else 0f
                            this@apply.loop = this.loop
                            this@apply.mute = !this.sound
                            fitMode = VideoRenderer.FitMode.FILL

                            isEffect = true
                            tag = VideoRenderer.TAG.EFFECT
                            // Links the effect to the primary renderer through its hash code, or 0
                            // when no primary renderer was built.
                            connectedRendererId = primaryRenderer?.hashCode() ?: 0
                            shouldSendVideoPlayerSignals = false
                            // A background stored in the config overrides the one of the effect
                            this@apply.bg = when (
                                (ConfigStore.ConfigLoader.load()?.effects?.firstOrNull { it.file == effectItem.relativePath }?.bg
                                    ?: this.bg)) {
                                "white" -> 1
                                "black" -> 0
                                "color" -> -1
                                else -> 0
                            }
                            // Runs last, so the item's absolute path and marker name are set only
                            // when every earlier value parsed.
                            configureRenderer(this@apply, effectItem)
                        }
                    }
                }
            }

            // The effect is added after the primary renderer, so on the controller's list it
            // follows the primary one when both exist.
            effectRenderer?.run {
                init()
                synchronized(arController.videoRenderers) {
                    arController.videoRenderers.add(this)
                }
            }
        }
    }

    /**
     * Applies the common setup first, then points `path` at the canonical file for the item. A
     * null item leaves `path` as set by the constructor.
     */
    fun configureDddRenderer(objRenderer: ObjRenderer, mediaItem: MediaTableItem?) {
        configureRenderer(objRenderer, mediaItem)
        mediaItem?.run { objRenderer.path = File(absolutePrefixPath, this.relativePath.safe()).canonicalPath }
        // Mirroring is on when the config was updated at or before the localized cutoff date. A
        // date that fails to parse counts as 0L, so an unparseable modified date always mirrors.
        objRenderer.mirrored = (parseDateMillis(config.meta.modified, "yyyy.MM.dd HH:mm:ss") ?: 0L) <=
                (parseDateMillis(getLocalizedString("mirroring_3d_disabled_date"), "yyyy.MM.dd HH:mm:ss") ?: 0L)
    }

    /**
     * Writes the canonical absolute path onto the media item itself, not onto the renderer, then
     * hands that item to the renderer. A null item skips the path step and sets `mediaTableItem`
     * to null.
     */
    fun configureRenderer(renderer: VideoRenderer, mediaItem: MediaTableItem?) {
        mediaItem?.run {
            this.absolutePath = File(absolutePrefixPath, this@run.relativePath.safe()).canonicalPath
        }
        renderer.run {
            mediaTableItem = mediaItem
            storageType = 2
            setMarkerName(getMarkerFilePath())
        }
    }
}
