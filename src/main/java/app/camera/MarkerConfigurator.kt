/*
 * Stores and applies per-marker settings as marker_<hash>.json files inside the marker's ID
 * directory. loadConfig reads and decodes a file, and applyConfig copies the decoded values onto a
 * video renderer. saveConfig merges explicit arguments with the stored file and the live renderer,
 * then writes the result back. Read and write failures are caught, so callers get null or nothing
 * instead of an exception.
 */
package app.camera

import android.content.Context
import android.net.Uri
import android.util.Log
import cn.garretix.sdk.VideoRenderer
import java.io.File
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.humanReadableByteCountBin
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.getIntPartOfQR

object MarkerConfigurator {


    /**
     * модифицирует VideoRenderer, если есть соответствующий файл конфигурации или ничего не делает
     * рассчитывает путь к файлу на основе videoRenderer.data.meta.id.getIntPartOfQR()
     * читает json из файла, парсит его на сериализованный объект
     */
    fun applyConfig(videoRenderer: VideoRenderer, markerNameMd5: String?){

        // Without a marker hash there is no file name, so the renderer is left untouched.
        markerNameMd5 ?: return

        // The numeric part of the QR id selects the directory that holds this marker's file.
        val markerId = videoRenderer.data.meta.id.getIntPartOfQR()

        loadConfig(markerId, markerNameMd5)?.let {

            try {
                with(videoRenderer){
                    fitLerp = it.fitFactor
                    // The angle is stored twice, truncated to Int for rotation and kept as a Float
                    // for rotateLerp; for example, 45.7 gives rotation 45 and rotateLerp 45.7.
                    rotation = it.rotateAngle.toInt()
                    rotateLerp = it.rotateAngle
                    replacedUri = Uri.parse(it.videoPath)
                }

                Log.w("CameraAR-omc", """
                    OjivaykaMarkerConfigurator.apply SUCCESS
                    videoRenderer: TAG:${videoRenderer.tag}, $videoRenderer
                    marker.fitLerp: ${videoRenderer.fitLerp}
                    marker.rotation: ${videoRenderer.rotation}
                    marker.rotateLerp: ${videoRenderer.rotateLerp}
                    marker.replacedUri: ${videoRenderer.replacedUri}
                """.trimIndent())

            } catch (e: Exception){
            }

        }

    }


    /**
     * вычисляет путь к файлу для хранения данных о globalId
     */
    fun markerFile(markerId: Int, globalId: String): File? {
        // сначала текущая активити, иначе контекст приложения
        val context: Context = MyApp.currentActivity?.get()
            ?: MyApp.instance?.applicationContext
            ?: return null

        return File(context.getIDDirectoryURL(markerId), "marker_$globalId.json")
    }

    /**
     * читает и парсит json из файла, сохраненного с соответствующим globalId
     */
    fun loadConfig(markerId: Int, globalId: String): MarkerConfiguration? {
        val file = markerFile(markerId, globalId) ?: return null

        return try {
            // A missing file makes readText throw, which ends in the catch and returns null, the
            // same as malformed JSON.
            val data = file.readText()

            json.decodeFromString(MarkerConfiguration.serializer(), data).also {
                Log.w("CameraAR-omc", """
                    OjivaykaMarkerConfigurator.load SUCCESS
                    $data
                    = $it                    
                """.trimIndent())
            }

        } catch (e: Exception) { null }
    }


    /**
     * сохраняет на диск для globalId экземпляр сериализуемого класса MarkerConfiguration с данными, взятыми
     * 1. из параметров функции, если не null
     * 2. иначе из сохранённой конфигурации или из соответствующего VideoRenderer
     * если сохранить не вышло, ошибка пишется в лог
     * функция не возвращает значение
     */
    fun saveConfig(
        globalId: String,
        fitFactor: Float? = null,
        rotateAngle: Float? = null,
        videoPath: String? = null,
        isUploaded: Boolean? = null,

        limit:  Int? = null,
        stateIndex: Int? = null,
        isClosed: Boolean? = null
    ) {
        val activity = MyApp.currentActivity?.get() as? CameraActivity ?: return
        val videoRenderers = activity.controller?.videoRenderers ?: return

        // MarkerUnloader also locks this list while it removes renderers, so the lookup and the
        // save work on a list that is not changing under them.
        synchronized(videoRenderers) {
            // If no renderer has this hash, nothing is saved, because the directory depends on
            // that renderer's QR id.
            val videoRenderer = videoRenderers.find { it.markerNameMd5 == globalId } ?: return

            val markerId = videoRenderer.data.meta.id.getIntPartOfQR()
            val config = loadConfig(markerId, globalId)

            // Each field takes the argument first, then the stored config, then the renderer.
            // fitFactor and rotateAngle skip the stored config, so saveConfig(id, isUploaded =
            // true) keeps the stored videoPath but takes fit and rotation from the renderer.
            val configuration = MarkerConfiguration(
                fitFactor ?: videoRenderer.fitLerp,
                rotateAngle ?: videoRenderer.rotation.toFloat(),
                videoPath ?: config?.videoPath ?: videoRenderer.video?.path ?: "",
                isUploaded ?: config?.isUploaded ?: false
            )
            // These three fields have no renderer fallback, so they stay null unless the argument
            // or the stored file supplies them.
            configuration.limit = limit ?: config?.limit
            configuration.stateIndex = stateIndex ?: config?.stateIndex
            configuration.isClosed = isClosed ?: config?.isClosed

            try {
                val data = json.encodeToString(MarkerConfiguration.serializer(), configuration)
                val file = markerFile(markerId, globalId)
                    ?: throw NullPointerException("file is null because getUrl($globalId, $markerId) return null")

                file.writeText(data)

                val size = if (file.exists()) file.length().humanReadableByteCountBin().toString() else "not exist"
                Log.w("CameraAR-omc", """
                                OjivaykaMarkerConfigurator.save SUCCESS $file $size
                                $data
                            """.trimIndent())
            } catch (e: Exception) {
                Log.e("CameraAR-omc", "OjivaykaMarkerConfigurator.save fail $e")
            }
        }
    }
}
