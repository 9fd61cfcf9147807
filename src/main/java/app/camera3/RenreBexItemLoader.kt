/*
 * Builds and registers AR renderers for the arMap entry at index. createRenderer may build a
 * content renderer picked by media type, set its paths and marker name, init it, and add it under
 * lock to the controller's shared videoRenderers list. addDefaultRenderer then adds a
 * ZodiakRenderer with a starting zodiac state and GLSL shader sources, registered the same way.
 */
package app.camera3

import android.app.Activity
import api.model.IndexModel
import app.camera.ArItemBase
import app.camera.MarkerConfigurator
import app.camera.MaskLoader
import app.zodiac.ZodiacSigns
import app.zodiac.HoroscopeContent
import app.zodiac.ZodiacState
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoMaskedRenderer
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk.VideoWithAlphaRenderer
import java.io.File
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer

class RenreBexItemLoader(index: Int, arController: IGarreTixController, model: IndexModel) :
    ArItemBase(index, arController, model) {

    fun createRenderer() {

        // Both !! throw when mediaTable or arMap is null, and mediaContent must not be empty.
        val mediaTable = model.mediaTable!!
        val md = model.arMap!![index]
        val mediaContentIndex = md.mediaContent[0]
        val markerMd5 = md.markerId

        // When the first media content index equals markerId, only the default renderer is added.
        if (mediaContentIndex != markerMd5) {

            val bindToContent = model.arMap!![index]
            val mediaType = mediaTable[mediaContentIndex].type
            // Type 10 gives alpha video with horizontalLayout true, and 11 gives it with false; 13
            // gives an ObjRenderer. For other types, content [5, 7] with 10 table entries gives
            // masked video, while [5] or [5, 12] gives a plain VideoRenderer.
            val vr = when (mediaType) {
                in 10..11 -> VideoWithAlphaRenderer(model, index).apply {
                    horizontalLayout = mediaType == 10
                }
                13 ->
                    ObjRenderer(model, index)
                else -> {
                    val content = bindToContent.mediaContent
                    when {
                        content.size > 1 && content[1] < mediaTable.size ->
                            VideoMaskedRenderer(model, index)
                        else ->
                            VideoRenderer(model, index, false)
                    }
                }
            }

            vr.alwaysRaycastSuccess = true
            vr.layout[4] = 0.0f
            vr.mediaTableItem = mediaTable[mediaContentIndex]
            config = mediaTable[markerMd5]

            // With prefix "/data/ar" and relative "m/a.jpg", path becomes "/data/ar/m/a.jpg" and
            // the marker name becomes "/data/ar/m/ajpg", since every dot is dropped; without a
            // prefix the relative path is kept.
            var path = config!!.relativePath
            with(absolutePrefixPath)
            {
                if (!isNullOrEmpty()) {
                    path = File(this, path).canonicalPath
                    with(vr)
                    {
                        storageType = 2
                        mediaTableItem?.let {
                            it.absolutePath = File(absolutePrefixPath, it.relativePath).canonicalPath
                        }
                        this@RenreBexItemLoader.config?.absolutePath = path
                    }
                } else {
                    with(vr)
                    {
                        mediaTableItem?.absolutePath = ""
                        this@RenreBexItemLoader.config?.absolutePath = ""
                    }
                }
            }
            vr.setMarkerName(path.replace(".", ""))
            vr.init()
            // The list is shared with the controller, and adding under its monitor keeps out other
            // code that locks the same list.
            synchronized(arController.videoRenderers)
            {
                arController.videoRenderers.add(vr)
            }
            val content = bindToContent.mediaContent
            // This is the same test as the masked branch above, and the safe cast skips types 10,
            // 11 and 13 even when there are two contents.
            if (content.size > 1 && content[1] < mediaTable.size) {
                (vr as? VideoMaskedRenderer)?.let { renderer ->
                    val maskPath = MaskLoader.resolveMaskPath(renderer)
                    val size = renderer.maskSize
                    MaskLoader.loadMask(renderer, maskPath, size, renderer.maskId())
                }
            }
            MarkerConfigurator.applyConfig(vr, vr.markerNameMd5)
        }
        // This runs whether or not a content renderer was built.
        addDefaultRenderer(markerMd5)
    }

    fun addDefaultRenderer(markerMd5: Int) {
        with(ZodiakRenderer(model, index))
        {
            buttons = ArrayList()
            contentButtons = ArrayList()
            // Title and interval fall back to empty text when there is no current activity or it
            // has no resources.
            with(ZodiacState(LoadState.UNDEFINED,
                    HoroscopeContent(
                            ((MyApp.currentActivity?.get() as Activity?)?.resources?.getString(
                                ZodiacSigns.SIGNS[0].title) ?: ""),
                            ZodiacSigns.SIGNS[0].imageRes,
                            ((MyApp.currentActivity?.get() as Activity?)?.resources?.getString(
                                ZodiacSigns.SIGNS[0].interval) ?: ""),
                            "")))
            {
                zodiakState = this
            }

            dimAttribLocation = -1

            contentTextureId = -1
            // Vertex shader that transforms coord by PTL and passes texcoord and dim on to the
            // fragment stage.
            key = "uniform mat4 PTL;" +
                    "\nattribute vec4 coord;" +
                    "\nattribute vec2 texcoord;" +
                    "\nattribute float dim;" +
                    "\nvarying vec2 vtexcoord;" +
                    "\nvarying float vdim;\n" +
                    "\nvoid main(void)" +
                    "\n{" +
                    "\n    vtexcoord = texcoord;" +
                    "\n    vdim = dim;" +
                    "\n    gl_Position = PTL*coord;" +
                    "\n}\n" +
                    "\n"
            // Alpha stays where vtexcoord.x ≤ fade, since sign(sign(fade − x) + 1) is 1 there and
            // 0 beyond it; rgb is scaled by dim and then raised by 1.5 − 1.5·fade, so fade 1 adds
            // nothing and fade 0 adds 1.5.
            val k1 = "#ifdef GL_ES\n" +
                    "precision highp float;\n" +
                    "#endif\n" +
                    "varying vec2 vtexcoord;\n" +
                    "varying float vdim;\n" +
                    "uniform sampler2D texture;\n" +
                    "uniform float fade;\n" +
                    "\n" +
                    "void main(void)\n" +
                    "{\n" +
                    "     vec4 c = texture2D(texture, vtexcoord);\n" +
                    "     c.a = c.a * sign(sign(fade - vtexcoord.x) + 1.0);\n" +
                    "     c.rgb *= vdim;\n" +
                    "     c.rgb += (1.5 - fade * 1.5);\n" +
                    "     gl_FragColor = c;\n" +
                    "}\n" +
                    "\n"
            title = k1
            if ("".length == 0) {
                // The marker name is the canonical path of the marker's media-table entry under
                // absolutePrefixPath, with its dots removed.
                this@RenreBexItemLoader.config = model.mediaTable!![markerMd5]
                val path = this@RenreBexItemLoader.config!!.relativePath
                setMarkerName(File(absolutePrefixPath, path).canonicalPath.replace(".", ""))
            } else {
                setMarkerName("")
            }
            init()
            synchronized(arController.videoRenderers)
            {
                arController.videoRenderers.add(this)
            }
        }
    }
}
