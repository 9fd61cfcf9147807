// Stand-in for the app's activation server and its two content mirrors (settings activation_url,
// storage_yandex, storage_amazon), which can't be had here.
// - GET storage/<mirror>/[debug/|debug_r/]<company>/<path>/<id>_<code>/{index.json,data.zip,media}:
//   every mirror (the two settings and the locale's backup link) serves the same files, from
//   data/storage/; HEAD answers whether a path is there (the mirrors' ping).
// - POST activation/[debug/|debug_r/]activate {metaIds:[id], deviceId}: each id is looked up in
//   data/activation/orders.json (unknown: 404); the device is counted against the order's device
//   limit (a new device past it: 406); a demo order answers 455; the item carries the hash of the
//   order's index.json and the order's contacts, encrypted. A body that can't be read gets 421.
//   The reply is "<passphrase> <hex>": AES-256-CBC with key and IV made from the passphrase by
//   chained MD5, the encoding the app's decryptAES256 reads.
package localserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object ActivationRoute : Route {

    /** Devices that activated each order, by order id. */
    private val devices = HashMap<Int, MutableSet<String>>()

    override fun answer(server: LocalServer, request: Request): Reply? {
        val path = request.path
        if ((request.method == "GET" || request.method == "HEAD") && path.startsWith("storage/")) {
            val base = File(server.dataDir, "storage").canonicalFile
            val file = File(base, path.removePrefix("storage/").substringAfter('/')).canonicalFile
            val inside = file == base || file.path.startsWith(base.path + File.separator)
            return when {
                // a mirror's ping (MirrorsHealthChecker) asks for its root
                inside && request.method == "HEAD" && file.exists() -> Reply(200, "")
                inside && request.method == "GET" && file.isFile -> Reply(200, file.readBytes())
                else -> Reply(404, "")
            }
        }
        if (request.method != "POST" || !path.startsWith("activation/") || !path.endsWith("activate")) return null
        return Reply(200, encrypt(activate(server, request.text).toString()))
    }

    private fun activate(server: LocalServer, body: String): JsonObject {
        val ids: List<Int>
        val deviceId: String
        try {
            val request = Json.parseToJsonElement(body).jsonObject
            ids = request.getValue("metaIds").jsonArray.map { it.jsonPrimitive.int }
            deviceId = request.getValue("deviceId").jsonPrimitive.content
        } catch (e: Exception) {
            return buildJsonObject { put("success", false); put("mess_id", 421); put("message", "request not readable: ${e.message}") }
        }
        val orders = Json.parseToJsonElement(File(server.dataDir, "activation/orders.json").readText())
            .jsonObject.getValue("orders").jsonArray.map { it.jsonObject }
        return buildJsonObject {
            put("success", true); put("mess_id", 0); put("message", "")
            put("data", buildJsonObject {
                putJsonArray("items") {
                    ids.forEach { id -> add(item(server, id, orders.firstOrNull { it.getValue("id").jsonPrimitive.int == id }, deviceId)) }
                }
            })
        }
    }

    private fun item(server: LocalServer, id: Int, order: JsonObject?, deviceId: String): JsonObject {
        if (order == null) return buildJsonObject { put("id", id); put("answer", answer(false, 404, "order $id not found", null)) }
        val limit = order["limit"]?.jsonPrimitive?.int ?: 1
        val admitted = synchronized(devices) {
            val known = devices.getOrPut(id) { mutableSetOf() }
            deviceId in known || (known.size < limit && known.add(deviceId))
        }
        val index = File(server.dataDir, "storage/${order.getValue("path").jsonPrimitive.content}/index.json")
        val hash = Json.parseToJsonElement(index.readText()).jsonObject["hash"]?.jsonPrimitive?.content
        val contacts = order["contacts"]?.let { encrypt(it.toString()) }
        val answer = when {
            !admitted -> answer(false, 406, "the limit of $limit devices is reached", null)
            order["demo"]?.jsonPrimitive?.content == "true" -> answer(true, 455, "demo order", contacts)
            else -> answer(true, 0, "", contacts)
        }
        return buildJsonObject { put("id", id); put("hash", hash); put("answer", answer) }
    }

    private fun answer(success: Boolean, messId: Int, message: String, contacts: String?): JsonElement = buildJsonObject {
        put("success", success); put("mess_id", messId); put("message", message); put("contacts", contacts); put("status", if (success) 1 else 0)
    }

    /** "<passphrase> <hex of AES-256-CBC(text)>", key = md5(md5(p)) + md5(md5(md5(p))), IV = md5(p + p). */
    fun encrypt(text: String): String {
        val passphrase = UUID.randomUUID().toString().replace("-", "")
        val hash = md5(passphrase)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(bytes(md5(hash) + md5(md5(hash))), "AES"), IvParameterSpec(bytes(md5(passphrase + passphrase))))
        return passphrase + " " + cipher.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun md5(s: String) = BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())).toString(16).padStart(32, '0')

    private fun bytes(hex: String) = ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
