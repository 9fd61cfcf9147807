/*
 * Finds the mask image for a video renderer's AR marker and uploads it into an OpenGL texture.
 * resolveMaskPath picks the MASK_AR media entry and builds a canonical file path. loadMask decodes
 * that file, records its pixel size and fills the given texture id, logging decode and upload
 * failures instead of throwing them.
 */
package app.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import ru.talvomex.mmrs.api.MediaType
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import ru.talvomex.mmrs.mediaItemAt
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.glPrintError
import ru.talvomex.mmrs.getIntPartOfQR
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

object MaskLoader {

    @Throws(IOException::class)
    fun resolveMaskPath(renderer: VideoRenderer): String {
        // A missing AR map, map entry, media table, media path or shared controller makes the
        // result an empty string.
        val arMap = renderer.data.arMap ?: return ""
        val arMapItem = arMap.getOrNull(renderer.arMapIndex) ?: return ""
        val mediaTable = renderer.data.mediaTable ?: return ""
        val mediaToUse = arMapItem.mediaContent
        // Первый элемент с типом MASK_AR, иначе 1
        val maskIndex = mediaToUse.firstNotNullOfOrNull { mediaItemIndex ->
            val mediaConfig = mediaTable.getOrNull(mediaItemIndex)
            // A type value with no matching MediaType becomes UNQNOWN, and a missing table entry
            // is read as type 0.
            val type = MediaType.values().firstOrNull { it.value == (mediaConfig?.type ?: 0) } ?: MediaType.UNQNOWN
            when(type) {
                MediaType.MASK_AR -> mediaItemIndex
                else -> null
            }
        } ?: 1
        // maskIndex is a media table index, and indexOf turns it back into a position in
        // mediaContent: with mediaContent [4, 7] and entry 7 as MASK_AR, the position is 1.
        val markerItem = arMapItem.mediaItemAt(mediaToUse.indexOf(maskIndex), mediaTable)
        val markerPath = markerItem?.relativePath ?: return ""
        val ct = IGarreTixController.sharedInstance?.ct ?: return ""
        // The file is resolved under the directory for the integer part of the data's meta id.
        val imageDirPath = ct.getIDDirectoryURL(renderer.data.meta.id.getIntPartOfQR())
        val markerImageFile = File(imageDirPath, markerPath)
        return markerImageFile.canonicalPath
    }

    @Throws(IOException::class)
    fun loadMask(renderer: VideoRenderer, maskPath: String, maskSize: FloatArray, id: Int) {
        var input: InputStream? = null
        try {
            val options = BitmapFactory.Options()
            // Turns off density scaling so the bitmap, and therefore maskSize, keep the file's
            // pixel dimensions.
            options.inScaled = false
            try {
                input = FileInputStream(File(maskPath))
                val bitmap = BitmapFactory.decodeStream(input, Rect(), options)
                if (bitmap != null && bitmap.byteCount != 0) {
                    // maskSize belongs to the caller and must hold two values, width first and
                    // then height.
                    maskSize[0] = bitmap.getWidth().toFloat()
                    maskSize[1] = bitmap.getHeight().toFloat()
                    Log.w("happy", "loadMask maskSize: ${maskSize[0]}x${maskSize[1]} maskSize: $maskSize, renderer: $renderer")
                    // GL calls need a current context on this thread, and the texture id is bound
                    // before level 0 is filled with RGBA data.
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id)
                    "beefor texImage2D video_renderer.maskId() = $id".glPrintError("CameraAR-mapg")
                    try {
                        GLUtils.texImage2D(
                            GLES20.GL_TEXTURE_2D,
                            0,
                            GLES20.GL_RGBA,
                            bitmap,
                            GLES20.GL_UNSIGNED_BYTE,
                            0
                        )
                    } catch (e: Exception) {
                        Log.e("CameraAR-mapg", "MarkerMaskedVideo.loadMask GLUtils.texImage2D fail $e")
                    }
                    "after texImage2D video_renderer.maskId() = $id".glPrintError("CameraAR-mapg")
                    // The pixels are now in the texture, so the bitmap is freed.
                    bitmap.recycle()
                } else if (bitmap == null) {
                    // Null or empty decodes throw into the catch just below, so they are only
                    // logged, as file-open errors are.
                    throw Exception("Mask bitmap input stream is null ($maskPath)")
                } else {
                    throw Exception("Mask bitmap input stream is empty ($maskPath)")
                }
            } catch (e: Exception) {
                Log.e(VideoRenderer.TAAG, e.localizedMessage ?: "")
            }
            input?.close()
        } catch (throwable: Throwable) {
            // Throwables that escape the inner catch, such as Errors, close the stream and are
            // then rethrown.
            input?.close()
            throw throwable
        }
    }
}
