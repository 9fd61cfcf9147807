// Stand-in for the company catalog API (/web/api/v2/catalog/..., host of the setting activation_url):
// pages of companies (all, or those of the asked orders), one company, a company's products and
// reviews (paged), one product or review, and new product orders, which it stores and answers
// with a new order id. Relative media urls (/web/images/...) are served from its data folder. The
// *-viewed / product-transition POSTs fall through to the server's POST recording.
package localserver

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

object ProfilesRoute : Route {
    private const val API = "web/api/v2/catalog/"

    /** Stored orders: product id plus the posted `data` fields; an order's id is its index + 1. */
    val orders = CopyOnWriteArrayList<Map<String, String>>()

    override fun answer(server: LocalServer, request: Request): Reply? {
        val dir = File(server.dataDir, "catalog-api")
        if (request.method == "GET" && request.path.startsWith("web/images/")) {
            val file = File(dir, request.path.removePrefix("web/"))
            return if (file.isFile) Reply(200, file.readBytes()) else Reply(404, "")
        }
        if (!request.path.startsWith(API)) return null
        val args = form(request.query) + form(request.text)
        val id = args["id"]?.toIntOrNull()
        val page = args["page"]?.toIntOrNull() ?: 0
        return when (request.path.removePrefix(API)) {
            // The camera's profiles tap asks `company` without an id: it gets the first page of companies.
            // The push message asks for the companies of its orders (`metaIds`), by their activation contacts.
            "companies" -> Reply(200, paged(dir, "companies.json", "companies", page, companiesOf(server, args["metaIds"]), "profiles",
                "\"success\":\"true\",\"status\":1", args["perPage"]?.toIntOrNull()))
            "company" -> if (id == null) answer(server, Request(request.method, API + "companies", request.query, request.headers, request.body))
                else one(dir, "companies.json", "companies", id, "profile", "\"success\":\"true\",\"status\":1")
            "products" -> Reply(200, paged(dir, "products.json", "products", page, id?.let { setOf(it) }, "products", "\"status\":1"))
            "product" -> one(dir, "products.json", "products", id, "product", "\"status\":1")
            "company-reviews" -> Reply(200, paged(dir, "reviews.json", "reviews", page, id?.let { setOf(it) }, "reviews", "\"status\":1"))
            "company-review" -> one(dir, "reviews.json", "reviews", id, "review", "\"status\":1")
            "product-new-order" -> newOrder(dir, id, args["data"])
            else -> null
        }
    }

    private fun items(dir: File, file: String, key: String): Pair<List<JsonElement>, Int> {
        val root = Json.parseToJsonElement(File(dir, file).readText()).jsonObject
        return root[key]!!.jsonArray to (root["perPage"]?.jsonPrimitive?.intOrNull ?: 20)
    }

    /** Page [page] (from 0) of the items, of the companies [companyIds] when given; pageTotal is the item count. */
    private fun paged(dir: File, file: String, key: String, page: Int, companyIds: Set<Int>?, outKey: String, head: String, asked: Int? = null): String {
        val (all, listed) = items(dir, file, key)
        val perPage = asked ?: listed
        val mine = if (companyIds == null) all else all.filter { it.int("company_id") in companyIds }
        val slice = mine.drop(page * perPage).take(perPage)
        return "{$head,\"$outKey\":${JsonArray(slice)},\"pageTotal\":${mine.size},\"perPage\":$perPage,\"page\":$page}"
    }

    /** The companies of the orders [metaIds] ("101,106") by their contacts in the activation data; null without ids. */
    private fun companiesOf(server: LocalServer, metaIds: String?): Set<Int>? {
        val ids = metaIds?.split(",")?.mapNotNull { it.toIntOrNull() }?.toSet() ?: return null
        return Json.parseToJsonElement(File(server.dataDir, "activation/orders.json").readText()).jsonObject.getValue("orders").jsonArray
            .filter { it.int("id") in ids }.mapNotNull { it.jsonObject["contacts"]?.int("companyId") }.toSet()
    }

    private fun one(dir: File, file: String, key: String, id: Int?, outKey: String, head: String): Reply {
        val found = items(dir, file, key).first.firstOrNull { it.int("id") == id }
            ?: return Reply(200, "{\"status\":404,\"error\":\"$outKey $id not found\"}")
        return Reply(200, "{$head,\"$outKey\":$found}")
    }

    /** Stores an order of an existing product whose `data` JSON names a phone; gives it a new id. */
    private fun newOrder(dir: File, productId: Int?, data: String?): Reply {
        val fields = try {
            Json.parseToJsonElement(data ?: "").jsonObject.mapValues { (it.value as? JsonPrimitive)?.content ?: it.value.toString() }
        } catch (e: Exception) {
            return Reply(200, "{\"success\":\"false\",\"status\":400,\"message\":\"bad order data\",\"mess_id\":0}")
        }
        if (items(dir, "products.json", "products").first.none { it.int("id") == productId }) {
            return Reply(200, "{\"success\":\"false\",\"status\":404,\"error\":\"product $productId not found\"}")
        }
        if (fields["phone"].isNullOrBlank()) {
            return Reply(200, "{\"success\":\"false\",\"status\":400,\"message\":\"no phone\",\"mess_id\":0}")
        }
        val order = fields + ("product_id" to productId.toString())
        val number = synchronized(orders) { orders.add(order); orders.size }
        return Reply(200, "{\"success\":\"true\",\"status\":1,\"data\":$number,\"message\":\"Order $number accepted\",\"mess_id\":$number}")
    }

    private fun JsonElement.int(key: String) = (this as? JsonObject)?.get(key)?.jsonPrimitive?.intOrNull

    private fun form(text: String): Map<String, String> = text.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }
}
