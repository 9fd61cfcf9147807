// Stand-in for the app's video upload server (settings crud_url / crud_dev_url, crud_handler_url,
// select_server_url, processing_url), which can't be had here.
// - POST [dev/|ref/]upload: a multipart form (metaID, mediaFiles[0][marker_i|autoSize|rotate|video],
//   appmetrica_token_type/value, lang) with "Authorization: Bearer <token>". Without a token: 401;
//   without metaID or the video part: {success:false, mess_id:422}; else the video is stored in a
//   temporary folder, the upload gets the next id and the reply is {success:true, message, mess_id:200}.
// - GET [dev/]upload/instances: the upload queues as [{queue:{mediaTables, metas}, ip}] (one queue,
//   this machine, counting the stored uploads and their distinct metaIDs).
// - POST [dev/]upload/status: {success:true} once an upload of the posted id exists, else mess_id 200.
package localserver

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

object UploadRoute : Route {

    /** One stored upload: its text fields by name, the video's file name and where it was stored. */
    class Upload(val id: Int, val fields: Map<String, List<String>>, val fileName: String, val file: File, val token: String)

    /** Every accepted upload, in arrival order. */
    val uploads = CopyOnWriteArrayList<Upload>()

    private val storeDir: File by lazy { Files.createTempDirectory("uploads").toFile().apply { deleteOnExit() } }

    override fun answer(server: LocalServer, request: Request): Reply? {
        val path = request.path.removePrefix("dev/").removePrefix("ref/")
        return when {
            request.method == "POST" && path == "upload" -> upload(request)
            request.method == "GET" && path == "upload/instances" -> {
                val metas = uploads.map { it.fields["metaID"]?.firstOrNull() }.distinct().size
                Reply(200, "[{\"queue\":{\"mediaTables\":${uploads.size},\"metas\":$metas},\"ip\":\"localhost\"}]")
            }
            request.method == "POST" && path == "upload/status" -> {
                val parts = parse(request) ?: return Reply(400, "")
                val id = parts.first["id"]?.firstOrNull()
                if (uploads.any { it.fields["metaID"]?.firstOrNull() == id }) Reply(200, "{\"success\":true,\"message\":\"\",\"mess_id\":0}")
                else Reply(200, "{\"success\":false,\"message\":\"processing\",\"mess_id\":200}")
            }
            else -> null
        }
    }

    private fun upload(request: Request): Reply {
        val token = header(request, "Authorization")?.removePrefix("Bearer")?.trim() ?: ""
        if (token.isEmpty()) return Reply(401, "{\"success\":false,\"message\":\"no token\",\"mess_id\":401}")
        val (fields, files) = parse(request) ?: return Reply(400, "{\"success\":false,\"message\":\"not multipart\",\"mess_id\":400}")
        val video = files["mediaFiles[0][video]"]
        if (fields["metaID"].isNullOrEmpty() || video == null) {
            return Reply(200, "{\"success\":false,\"message\":\"metaID and mediaFiles[0][video] are required\",\"mess_id\":422}")
        }
        val upload = synchronized(uploads) {
            val id = uploads.size + 1
            val file = File(storeDir, "${id}_${video.first}")
            file.writeBytes(video.second)
            Upload(id, fields, video.first, file, token).also { uploads.add(it) }
        }
        return Reply(200, "{\"success\":true,\"message\":\"upload ${upload.id} stored\",\"mess_id\":200}")
    }

    private fun header(request: Request, name: String) =
        request.headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()

    /** Text fields (name to values) and files (name to file name and bytes) of a multipart body. */
    private fun parse(request: Request): Pair<Map<String, List<String>>, Map<String, Pair<String, ByteArray>>>? {
        val type = header(request, "Content-Type") ?: return null
        val boundary = type.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return null
        val body = String(request.body, Charsets.ISO_8859_1)
        val fields = LinkedHashMap<String, MutableList<String>>()
        val files = LinkedHashMap<String, Pair<String, ByteArray>>()
        body.split("--$boundary").drop(1).forEach { part ->
            if (part.startsWith("--")) return@forEach
            val headEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@forEach
            val head = part.substring(0, headEnd)
            val content = part.substring(headEnd + 4).removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (fileName != null) files[name] = fileName to content.toByteArray(Charsets.ISO_8859_1)
            else fields.getOrPut(name) { mutableListOf() }.add(String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
        }
        return fields to files
    }
}
