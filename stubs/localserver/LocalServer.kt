// Stand-in for the app's servers, which can't be had here (content mirrors, locale strings, and
// later the activation, catalog and upload endpoints): a small JDK HTTP server on this machine.
// Each endpoint group is a [Route] of its own file (activation, catalog, profiles, uploads...);
// what no route answers falls back to: GET serves files of its data folder by path (query ignored),
// POST bodies are stored and listed in `posted`. The app's server settings (string resources)
// point at http://localhost:PORT/.
package localserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** One request as a route sees it. */
class Request(val method: String, val path: String, val query: String, val headers: Map<String, List<String>>, val body: ByteArray) {
    val text get() = body.toString(Charsets.UTF_8)
}

class Reply(val code: Int, val body: ByteArray) {
    constructor(code: Int, text: String) : this(code, text.toByteArray())
}

/** Answers the requests of its endpoints, null for any other. */
fun interface Route {
    fun answer(server: LocalServer, request: Request): Reply?
}

class LocalServer(val dataDir: File, port: Int = PORT) {

    /** The endpoint groups, asked in order before the plain file and POST fallback. */
    private val routes = listOf<Route>(
        UploadRoute,
        ProfilesRoute,
        ZodiacRoute,
        ActivationRoute,
        CatalogRoute,
    )

    /** Path and body of every POST, in arrival order. */
    val posted = CopyOnWriteArrayList<Pair<String, String>>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { handle(it) }
        executor = Executors.newFixedThreadPool(4)
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        exchange.use { ex ->
            val path = ex.requestURI.path.trimStart('/')
            val request = Request(ex.requestMethod, path, ex.requestURI.rawQuery ?: "", ex.requestHeaders, ex.requestBody.readBytes())
            if (request.method == "POST") posted.add(path to request.text)
            routes.firstNotNullOfOrNull { it.answer(this, request) }?.let {
                send(ex, it.code, it.body)
                return
            }
            if (request.method == "POST") {
                send(ex, 200, "{\"success\":true}".toByteArray())
                return
            }
            val file = File(dataDir, path).canonicalFile
            if (file.isFile && file.path.startsWith(dataDir.canonicalPath)) send(ex, 200, file.readBytes())
            else send(ex, 404, ByteArray(0))
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    companion object {
        const val PORT = 8765
    }
}
