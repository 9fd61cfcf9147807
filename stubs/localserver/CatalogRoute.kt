// Stand-in for the photographers catalog server (settings catalog_server_url, ticket_server_url,
// report_server_url): the catalog meta and promo pages by language, the photographers of given
// photo ids, and the "order a shoot" (post/rubric.php) and "report a problem" (post/problem.php)
// forms, which it stores and answers with a new message id.
package localserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

object CatalogRoute : Route {
    /** Stored tickets and reports (form fields), in arrival order; a message id is its index + 1. */
    val tickets = CopyOnWriteArrayList<Map<String, String>>()
    val reports = CopyOnWriteArrayList<Map<String, String>>()

    override fun answer(server: LocalServer, request: Request): Reply? {
        val dir = File(server.dataDir, "catalog")
        return when {
            request.method == "GET" && request.path.startsWith("promo/") -> {
                val file = File(dir, request.path)
                if (file.isFile) Reply(200, file.readBytes()) else Reply(404, "")
            }
            request.method == "GET" && request.path == "api/v1/photographers.php" ->
                Reply(200, photographers(dir, form(request.query)["photo_ids"] ?: ""))
            request.method == "POST" && request.path == "post/rubric.php" ->
                store(tickets, form(request.text), listOf("email_or_phone", "message"))
            request.method == "POST" && request.path == "post/problem.php" ->
                store(reports, form(request.text), listOf("phone", "message"))
            else -> null
        }
    }

    /** `{data: {photographers: [...]}}`: the photographers owning any of the comma-separated [ids]. */
    private fun photographers(dir: File, ids: String): String {
        val wanted = ids.split(",").mapNotNull { it.trim().toIntOrNull() }.toSet()
        val all = Json.parseToJsonElement(File(dir, "photographers.json").readText()).jsonObject["photographers"]!!.jsonArray
        val found = all.filter { p ->
            p.jsonObject["photo_ids"]?.jsonArray?.any { it.jsonPrimitive.intOrNull in wanted } == true
        }
        return JsonObject(mapOf("data" to JsonObject(mapOf("photographers" to JsonArray(found))))).toString()
    }

    /** Stores a form that has all [required] fields and gives it a new id; refuses it otherwise. */
    private fun store(list: MutableList<Map<String, String>>, fields: Map<String, String>, required: List<String>): Reply {
        val missing = required.filter { fields[it].isNullOrBlank() }
        if (missing.isNotEmpty()) {
            return Reply(200, """{"success":false,"message":"missing ${missing.joinToString()}","mess_id":0}""")
        }
        val id = synchronized(list) { list.add(fields); list.size }
        return Reply(200, """{"success":true,"message":"stored","mess_id":$id}""")
    }

    private fun form(text: String): Map<String, String> = text.split("&").filter { it.isNotEmpty() }.associate {
        val key = it.substringBefore("=")
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }
}
