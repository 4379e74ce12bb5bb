// Stand-in for the promoted-app ad server: a plain HTTP server on 127.0.0.1 that answers
// GET /app/getAds?appKey=... with the JSON it holds. It points RetrofitProvider at itself through
// the "ad.base.url" setting (read once per JVM, so one server serves every test).
package stubs.host

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object AdDataServer {
    @Volatile
    var json = """{"isStatusChanged":false}"""
    private var server: HttpServer? = null

    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app/getAds") { exchange ->
                val body = json.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("ad.base.url", "http://127.0.0.1:${server!!.address.port}/")
    }
}
