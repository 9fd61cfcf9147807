/*
 * Uploads one recorded media file as a multipart form for a marker of an index model, then can
 * poll a status endpoint until the server reports the job done. upload() reads the marker, file
 * path, rotation and contacts token from the task's fields. It can ask an instance API for a queue
 * and rewrite the target host, then posts the form and records progress in the task's fields.
 * UploadTaskFactory creates tasks and registers them by id in the shared tasks map. The
 * configuration fields must be set before upload(), and its status wait relies on another thread
 * setting statusReceived or finished.
 */
package app.camera

import android.net.Uri
import android.util.Log
import api.model.IndexModel
import activation.ActivationContactsData
import activation.buildUrl
import app.activation.BuildType
import app.activation.FormParams
import kotlinx.serialization.Serializable
import network.ProgressRequestBody
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.postMultipart
import ru.talvomex.mmrs.fetchWithHeaders
import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class UploadTask {
    var language: String = ""
    var tokenType: String = ""
    var tokenValue: String = ""
    var completeImmediately: Boolean = false
    var indexModel: IndexModel? = null
    var markerIndex: Int = 0
    var autoSize: Boolean = false
    var rotation: Int = 0
    var defaultUrl: String = ""
    var checkLoadInstance: Boolean = false
    var statusUrl: String = ""
    /**
     * Percent of the file written so far, from 0.0 to 100.0; the progress callback updates it
     * together with uploadedBytes and totalBytes while holding this task's lock.
     */
    var progress: Double = 0.0
    /**
     * Set true when upload() starts polling the status endpoint and false again once a status
     * reply reports success or the task completes immediately.
     */
    var uploading: Boolean = false
    var uploadedBytes: Long = 0L
    var totalBytes: Long = 0L
    var mediaUri: Uri? = null

    /**
     * Volatile because the polling loop in upload() reads it on the uploading thread while other
     * code may set it to end the wait.
     */
    @Volatile
    var finished: Boolean = false

    /**
     * Handshake flag for the polling loop: upload() clears it after each status check, then sleeps
     * until another thread sets it back to true or finished becomes true.
     */
    @Volatile
    var statusReceived: Boolean = false

    object UploadTaskFactory {
        /**
         * Builds a task with empty text settings and statusReceived already true, then registers
         * it under the given id; a second call with the same id replaces the earlier task but
         * keeps that id's original insertion position.
         */
        fun create(id: String): UploadTask {
            val task = UploadTask()
            task.language = ""
            task.tokenType = ""
            task.tokenValue = ""
            task.defaultUrl = ""
            task.statusUrl = ""
            task.statusReceived = true
            // Locks on the shared map itself, so other code touching tasks must synchronize on the
            // same object.
            synchronized(tasks) {
                tasks.put(id, task)
            }

            return task
        }
    }
    companion object {
        /**
         * Registry of tasks keyed by id, exposed as a static field to Java callers; LinkedHashMap
         * is not thread safe on its own.
         */
        @JvmField
        val tasks: LinkedHashMap<String?, UploadTask?> = LinkedHashMap<String?, UploadTask?>()
    }

    /**
     * Runs the whole upload on the calling thread, blocking through the network calls and status
     * polling. A missing index model, marker map, marker at markerIndex, media URI or URI path
     * throws IllegalStateException before any request is made. A failed or unsuccessful response
     * throws Exception.
     */
    fun upload() {
        val indexModel = this.indexModel ?: throw IllegalStateException(
            "UploadTask.reload()",
            Exception("indexModel is null")
        )
        val map = indexModel.arMap
            ?: throw IllegalStateException("UploadTask.reload()", Exception("markerIndex is null"))
        val marker = map.getOrNull(
            this.markerIndex
        ) ?: throw IllegalStateException("UploadTask.reload()", Exception("markerIndex is null"))
        val markerId = marker.markerId.toString()
        val uri = this.mediaUri ?: throw IllegalStateException(
            "UploadTask.reload()",
            Exception("uri is null")
        )
        val path = uri.getPath() ?: throw IllegalStateException(
            "UploadTask.reload()",
            Exception("uri is null")
        )
        val file = File(path)
        // The form value is the inverse of the flag: autoSize true sends "false", and false sends
        // "true".
        val autoSize = if (this.autoSize) "false" else "true"
        // Kotlin's remainder keeps the dividend's sign, so 90 becomes -270, 0 and 360 become 0,
        // and 450 becomes 90.
        val number = ((this.rotation - 360) % 360).toString()
        val companyId = indexModel.meta.companyId
        val orderId = indexModel.meta.id.getIntPartOfQR()
        val activationApiContactsData: ActivationContactsData? =
            QrActivator.ContactsParser.parseContacts(orderId)
        // Falls back to an empty token when no contacts are parsed for the order or they carry no
        // token, which yields the header value "Bearer " with nothing after it.
        val token =
            if (activationApiContactsData == null || (activationApiContactsData.token == null)) ""
            else activationApiContactsData.token!!
        val parseContacts: ActivationContactsData? =
            QrActivator.ContactsParser.parseContacts(orderId)
        // log activationApiContactsData
        Log.w(
            UploadTask::class.simpleName,
            "ActivationAPIContactsData: {\n" +
                    "companyId: " + (parseContacts?.companyId) + ",\n" +
                    "name: \"" + (parseContacts?.name ?: "") + "\",\n" +
                    "phone: \"" + (parseContacts?.phone ?: "") + "\",\n" +
                    "email: \"" + (parseContacts?.email ?: "") + "\",\n" +
                    "token: \"" + (if (parseContacts?.token.isNullOrEmpty()) "" else "***") + "\"\n" +
                    "}"
        )
        // This header goes on the upload request and on every status poll.
        val bearer = "Bearer $token"
        val headers = listOf(kotlin.Pair("Authorization", bearer))
        var requestUrl = this.defaultUrl
        // When set, the request URL is derived from the instance API; if any step throws, the
        // error is only logged and requestUrl keeps defaultUrl.
        if (this@UploadTask.checkLoadInstance) {
            var loadInstanceUrl = when (QrActivator.buildType) {
                BuildType.DEBUG_REMOTE -> getLocalizedString("select_server_dev_url")
                BuildType.DEBUG -> getLocalizedString("select_server_dev_url")
                else -> getLocalizedString("select_server_url")
            }
            val bearer = "Bearer $token"
            val headers = listOf(kotlin.Pair("Authorization", bearer))

            try {
                val instanceApiResponse =
                    fetchWithHeaders(loadInstanceUrl, headers = headers)
                // The response text is placed as the value of a queues key so it decodes into
                // InstanceAPIResponse as a list of items.
                val instanceApiResponseWrapped = "{\"queues\": $instanceApiResponse}"
                val json: kotlinx.serialization.json.Json =
                    ru.talvomex.mmrs.json
                val parsedInstanceApiResponse = json.decodeFromString(
                    InstanceAPIResponse.serializer(),
                    instanceApiResponseWrapped
                )

                // sortedBy is ascending and puts a null mediaTables before any number, so an item
                // without a count, or else the one with the fewest media tables, is picked.
                val firstQueue: InstanceAPIResponseItem? =
                    parsedInstanceApiResponse.queues
                        ?.sortedBy { it.queue?.mediaTables }
                        ?.firstOrNull()

                // An empty list or a missing ip jumps to the catch below, leaving defaultUrl in
                // place.
                val ip = firstQueue?.ip ?: throw NullPointerException("firstQueue?.ip is null")
                val crudAddressUrl = when (QrActivator.buildType) {
                    BuildType.DEBUG_REMOTE -> getLocalizedString("crud_handler_ref_url")
                    BuildType.DEBUG -> getLocalizedString("crud_handler_dev_url")
                    else -> getLocalizedString("crud_handler_url")
                }
                // Every "{ip}" placeholder in the build-specific handler URL is filled with the
                // chosen queue's ip.
                val crudAddressUrlReplaced =
                    crudAddressUrl.replace("{ip}", ip)
                val crudAddressUrlReplaced2 =
                    buildUrl("kaka", "/web/api/v2/default")
                // The host of the URL from buildUrl then replaces every occurrence of the handler
                // URL's host, keeping the handler URL's path under the new host.
                val group = URI(crudAddressUrlReplaced2).host
                val group2 = URI(crudAddressUrlReplaced).host
                // swap the handler host for the mirror host
                val group3 = crudAddressUrlReplaced.replace(
                    group2,
                    group
                )
                requestUrl = group3
            } catch (e: Exception) {
                Log.e("CameraAR-ut", "checkMinimumLoadInstance $e")
            }
        }

        Log.w("CameraAR-gret", "uploadFile $requestUrl")
        val companyId2 = indexModel.meta.companyId
        val markerId2 = markerId
        val tokenType = this.tokenType
        val tokenValue = this.tokenValue
        val autoSize2 = autoSize
        val rotation = number
        val language = this.language
        val uri2 = file

        // Wraps the multipart form so each write reports byte counts; the file part is named after
        // the file and read from disk as the body is sent.
        val body = ProgressRequestBody(
            MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("metaID", companyId2.toString())
                .addFormDataPart("mediaFiles[0][marker_i]", markerId2)
                .addFormDataPart("mediaFiles[0][autoSize]", autoSize2)
                .addFormDataPart("mediaFiles[0][rotate]", rotation)
                .addFormDataPart("appmetrica_token_type", tokenType)
                .addFormDataPart("appmetrica_token_value", tokenValue)
                .addFormDataPart("lang", language)
                .addFormDataPart(
                    "mediaFiles[0][video]",
                    uri2.name,
                    uri2.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                ).build(),
            { bytesWritten: Long, totalBytes: Long ->
            // bytesWritten - количество загруженных байт
                // totalBytes - общее количество байт
                synchronized(this) {
                    this.uploadedBytes = bytesWritten
                    this.totalBytes = totalBytes
                    // The ratio is clamped to at most 1 and scaled to percent: 512 of 2048 bytes
                    // gives 25.0, and a zero or unknown total gives 0.0.
                    val newProgress =
                        100.0 * (if (totalBytes <= 0) 0.0 else min(1.0, (bytesWritten.toDouble() / totalBytes)))
                    this.progress = newProgress
                }
            }
        )
        val request = Request.Builder()
            .url(requestUrl)
            .post(body)
            .let {
                // Adds each header pair onto the builder in list order.
                headers.fold(it) { requestBuilder, header ->
                    requestBuilder.addHeader(header.first.toString(), header.second.toString())
                }
            }
            .build()

        // A new client is built for each upload, with 120-second connect, read and write timeouts.
        val client = OkHttpClient.Builder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()

        // execute() blocks until the server answers, or until a timeout or I/O error throws.
        val response = client.newCall(request).execute()
        Log.w("CameraAR-gret", "uploadFile $requestUrl COMPLETE")

        // The body can be read only once, so it is captured here as text: the payload on success,
        // or a message with code, status message and body on failure.
        val result = if (response.isSuccessful) {
            true to (response.body?.string() ?: "Response body is empty.")
        } else {
            false to "Error(code:${response.code}, message:\"${response.message}\", body: \"\n${response.body?.string()}\")"
        }
        val resultBool = result.first
        val resultBody = result.second
        if (!resultBool) {
            throw Exception("UploadTask.reload()", Exception(resultBody))
        }
        // A 2xx reply still fails unless its JSON carries success true; a missing success field
        // decodes to the default false.
        val success = json.decodeFromString(Result.serializer(), resultBody).success
        if (!success) {
            throw Exception(
                "UploadTask.reload()", Exception(
                    "No success", Exception(
                        resultBody
                    )
                )
            )
        }
        // With completeImmediately set, the task is finished right after the upload reply;
        // otherwise the order id is posted to statusUrl until a reply reports success.
        if (!completeImmediately) {
            this.uploading = true
            while (!this.finished) {
                val formParams = FormParams(
                    listOf(
                        FormParams.Item(orderId.toString())
                    )
                )

                val statusResponse =
                    postMultipart(this.statusUrl, formParams, headers)
                val uploadResult =
                    json.decodeFromString(Result.serializer(), statusResponse)

                // Success ends polling; a failure with mess_id 200 counts as still pending and
                // loops again, while any other mess_id throws with the server message and raw
                // reply.
                if (uploadResult.success) {
                    this.finished = true
                    this.uploading = false
                } else if (uploadResult.mess_id != 200) {
                    throw Exception(
                        "UploadTask.reload()",
                        Exception(uploadResult.message, Exception(statusResponse))
                    )
                }

                // wait until the next status is received or the upload is finished
                statusReceived = false
                // Checks every 30 ms; upload() itself never sets statusReceived, so this wait ends
                // only when other code sets it or finished.
                while (!this.statusReceived && !this.finished) {
                    Thread.sleep(30L)
                }
            }
        } else {
            // Skips status polling entirely.
            this.uploading = false
            this.finished = true
        }
    }

    /**
     * Decoding target for the wrapped instance API reply; every field is nullable with a null
     * default, so absent keys still decode.
     */
    @Serializable
    data class InstanceAPIResponse(
        var queues: List<InstanceAPIResponseItem>? = null
    )

    @Serializable
    data class InstanceAPIResponseItem(
        var queue: InstanceQueue? = null,
        var ip: String? = null
    )

    /**
     * mediaTables is the sort key for choosing a queue; metas is not read here.
     */
    @Serializable
    data class InstanceQueue(
        var mediaTables: Int? = null,
        var metas: Int? = null
    )

    /**
     * Shared shape of the upload and status replies: success decides the outcome, message feeds
     * the thrown error, and mess_id 200 marks a job still running.
     */
    @Serializable
    data class Result(
        var success: Boolean = false,
        var message: String = "",
        var mess_id: Int = 0
    )
}
