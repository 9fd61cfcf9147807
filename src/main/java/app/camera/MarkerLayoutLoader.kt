/*
 * Builds the video album layout for one AR target index. The map entry for that index gives a
 * marker item and a first media item. When that media item's type is 7, its JSON is read from app
 * assets if `absolutePrefixPath` is null or empty, or from a file under that prefix otherwise, and
 * decoded as an `AlbumMarker`. Each sub-item then becomes a `VideoAlbumRenderer` that gets a
 * layout and is added to the controller's list. Its mask image is uploaded into the renderer's GL
 * texture, which needs a current GL context on the calling thread. Set `absolutePrefixPath` before
 * calling `prepareLayout`.
 */
package app.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import api.model.AlbumMarker
import api.model.IndexModel
import api.model.MediaTableItem
import api.model.AlbumMarkerSubItem
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoAlbumRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.serialization.json.Json
import ru.talvomex.mmrs.glPrintError
import ru.talvomex.mmrs.safe

internal class MarkerLayoutLoader(
    private val mAugmentedTargetsIndex: Int,
    private val arController: IGarreTixController,
    model: IndexModel) {

    private val model: IndexModel

    /**
     * Set by `prepareLayout` to the marker's media table entry; its `relativePath` becomes the
     * marker name of every renderer built.
     */
    var selectedItem: MediaTableItem? = null
    /**
     * Null or empty means every file is opened from assets; otherwise paths are resolved as files
     * under this directory and renderers get `storageType` 2.
     */
    var absolutePrefixPath: String? = ""

    init {
        this.model = model
    }

    fun prepareLayout() {
        // With no AR map or media table the method returns without doing anything.
        val arMap = model.arMap ?: return
        val mediaTable = model.mediaTable ?: return
        // Plain array indexing, so an out-of-range target index or an empty `mediaContent` throws
        // here.
        val arMapEntry = arMap[mAugmentedTargetsIndex]
        val arItemId = arMapEntry.markerId
        val mediaItemId = arMapEntry.mediaContent[0]
        selectedItem = mediaTable[arItemId]
        val mediaItem = mediaTable[mediaItemId]

        if (mediaItem.type == 7) {
            var albumMarkerJson: String? = null
            if (absolutePrefixPath.isNullOrEmpty()) {
                try {
                    arController.ct.assets.open(mediaItem.relativePath).use { inputStream ->

                    // чтение файла из assets в строку
                    val json = ByteArrayOutputStream()
                    // The stream is read in 1024-byte chunks until `read` returns -1, and the
                    // bytes are decoded as UTF-8 only at the end, so a multi-byte character split
                    // across chunks still decodes intact.
                    val buffer = ByteArray(1024)
                    var c: Int
                    do {
                        c = inputStream.read(buffer)
                        if (c != -1) {
                            json.write(buffer, 0, c)
                        }
                    } while (c != -1)
                    albumMarkerJson = json.toString("UTF-8")
                    }
                } catch (e: IOException) {
                    // A read failure only prints its message; the JSON stays null and no renderers
                    // are built.
                    print(e.localizedMessage)
                }
            } else {
                try {
                    val s = File(absolutePrefixPath, mediaItem.relativePath).readText(Charsets.UTF_8)
                    albumMarkerJson = s
                } catch (e: IOException) {
                    print(e.localizedMessage)
                }
            }

            var extractedObject: AlbumMarker? = null
            try {
                if (albumMarkerJson != null)
                    // `ignoreUnknownKeys` lets JSON with extra fields still decode. Malformed JSON
                    // throws a serialization exception, which is a `RuntimeException`, so the
                    // handler below logs it and nothing is built.
                    extractedObject = Json { ignoreUnknownKeys = true }.decodeFromString(
                        AlbumMarker.serializer(),
                        albumMarkerJson
                )
            } catch (e: RuntimeException) {
                Log.e("mmrs-layputController", e.message ?: "")
            }

            val selected = selectedItem
            // A null `items` list also builds nothing.
            if (extractedObject != null && selected != null) {
                extractedObject.items?.forEach {
                    prepareLayoutItem(it, mediaTable, selected)
                }
            }


        } else {
            Log.e(TAG_LAYOUT_CONTROLLER, "setup fail (wrong MediaType)")
        }
    }

    private fun prepareLayoutItem(it: AlbumMarkerSubItem, mediaTable: Array<MediaTableItem>, selected: MediaTableItem) {
        val video_renderer = VideoAlbumRenderer(model, mAugmentedTargetsIndex)

        val r = it.normalizedRect
        // A sub-item without `normalizedRect` returns here, before its renderer is set up or
        // registered.
        if (r == null) {
            return
        }

        // Slots 0 to 3 hold the normalized rect as x, y, w, h and slot 4 holds the item's angle.
        video_renderer.layout[0] = r.x
        video_renderer.layout[1] = r.y
        video_renderer.layout[2] = r.w
        video_renderer.layout[3] = r.h
        video_renderer.layout[4] = it.angle
        video_renderer.mediaTableItem = mediaTable[it.mediaFileId]

        var file_name = selected.relativePath
        var mask_file_name = mediaTable[it.maskFileId].relativePath

        if (!absolutePrefixPath.isNullOrEmpty()) {
            // `canonicalPath` resolves each name under the prefix and may throw `IOException`;
            // this step is outside the try below, so such an error leaves `prepareLayout`.
            file_name = File(absolutePrefixPath, file_name).canonicalPath
            mask_file_name = File(absolutePrefixPath, mask_file_name).canonicalPath
            val relativefile = video_renderer.mediaTableItem?.relativePath ?: ""
            video_renderer.mediaTableItem?.absolutePath = File(absolutePrefixPath, relativefile.safe()).canonicalPath
            video_renderer.storageType = 2
        } else {
            video_renderer.mediaTableItem?.absolutePath = ""
        }
        // All dots are stripped, so "markers/a.jpg" becomes "markers/ajpg".
        video_renderer.setMarkerName(file_name.replace(".", ""))
        // `init` runs before the renderer is shared and before `maskId()` is used for the texture
        // upload.
        video_renderer.init()
        // Locking the controller's list makes this add exclusive with any other code that
        // synchronizes on the same list.
        synchronized(arController.videoRenderers) { arController.videoRenderers.add(video_renderer) }

        val opts = BitmapFactory.Options()
        /** установка для параметра inScaled значения true -> отрисовка с увеличением  */
        opts.inScaled = false

        var texture: Bitmap? = null
        var mask_bitmap_istream: InputStream? = null
        try {
            /*выбор потока в зависимости от источника ресурсов:
              assets или файл по абсолютному пути */
            if (!absolutePrefixPath.isNullOrEmpty()) {
                mask_bitmap_istream = FileInputStream(File(mask_file_name))
            } else
                mask_bitmap_istream = arController.ct.assets.open(mask_file_name)
            // `decodeStream` returns null for data it cannot decode.
            texture = BitmapFactory.decodeStream(mask_bitmap_istream, Rect(0, 0, 0, 0), opts)
            // These checks throw a plain `Exception`, not an `IOException`, so the catch below
            // misses it and the error leaves `prepareLayout`; the stream is still closed in
            // `finally`.
            if (texture == null || texture.byteCount == 0) {
                if (texture == null) {
                    throw Exception("Mask bitmap input stream is null ($mask_file_name)")
                } else if (texture.byteCount == 0) {
                    throw Exception("Mask bitmap input stream is empty ($mask_file_name)")
                }
            }

            // `texImage2D` writes to whatever texture is bound, so the renderer's mask texture
            // must be bound first.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, video_renderer.maskId())

            ("beefor texImage2D " + "video_renderer.maskId() = " + video_renderer.maskId()).glPrintError(TAG_LAYOUT_CONTROLLER)

            /**Записываем изображение в текстуру
            GL_TEXTURE_2D - target текстуры
            level - Specifies the level-of-detail number. Level 0 is the base image level. Level n is the nth mipmap reduction image.
            internalformat - Specifies the number of color components in the texture.
            bitmap - изображение маски
            type - тип данных пикселей
            border - равен 0
             */
            try {
                // `texture!!` cannot fail here because a null bitmap has already thrown. The mask
                // is uploaded as level 0 RGBA, and a failure is only logged.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texture!!, GLES20.GL_UNSIGNED_BYTE, 0)
            } catch (e: Exception) {
                Log.e(TAG_LAYOUT_CONTROLLER, "MarkerAlbumage.prepareLayout GLUtils.texImage2D fail $e")
            }

            ("after texImage2D " + "video_renderer.maskId() = " + video_renderer.maskId()).glPrintError(TAG_LAYOUT_CONTROLLER)

            // The upload copies the pixels into GL, so the bitmap's memory can be freed right
            // away.
            texture.recycle()

        } catch (e: IOException) {
            Log.e(TAG_LAYOUT_CONTROLLER, e.toString())
        } finally {
            // Closing in `finally` covers both the file and the asset stream on every path.
            mask_bitmap_istream?.close()
        }
    }

    companion object {

        private const val TAG_LAYOUT_CONTROLLER = "CameraAR-mapg"
    }
}
