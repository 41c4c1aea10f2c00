// Stand-in for Prebid Server, an ad service not rebuilt here, on 127.0.0.1 for the example and the
// tests: /status, and /openrtb2/auction bidding for the config ids it stores.
package org.prebid.server

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class PrebidServerStub(private val account: String, private val configIds: Set<String>) : AutoCloseable {
    /** The auction requests received, body and headers, in order. */
    val requests = CopyOnWriteArrayList<Pair<JSONObject, Headers>>()

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/status") { it.reply(200, "{}") }
        createContext("/openrtb2/auction") { auction(it) }
        start()
    }

    val url = "http://127.0.0.1:${http.address.port}/openrtb2/auction"

    private fun auction(exchange: HttpExchange) {
        val request = JSONObject(exchange.requestBody.bufferedReader().use { it.readText() })
        requests += request to exchange.requestHeaders
        if (request.optString("account") != account) return exchange.reply(400, "unknown account")
        val imp = request.getJSONArray("imp").getJSONObject(0)
        val size = imp.optJSONObject("banner")?.optJSONArray("format")?.optJSONObject(0)
        val bids = JSONArray()
        // Unlike Prebid Server, which runs an auction among bidders, this stub bids only on imps
        // that have a banner size and a stored configId, and prices them by area: 300x250 gives
        // hb_pb 0.75.
        if (imp.optString("configId") in configIds && size != null) {
            val (w, h) = size.getInt("w") to size.getInt("h")
            val cacheId = UUID.randomUUID().toString()
            val events = url.replace("/openrtb2/auction", "/event?b=$cacheId&t=")
            bids.put(JSONObject()
                .put("exp", 300)
                .put("targeting", JSONObject()
                    .put("hb_pb", String.format(Locale.ROOT, "%.2f", w * h / 100000.0))
                    .put("hb_bidder", "stub")
                    .put("hb_size", "${w}x$h")
                    .put("hb_cache_id", cacheId))
                .put("events", JSONObject().put("win", events + "win").put("imp", events + "imp")))
        }
        exchange.reply(200, JSONObject().put("bids", bids).toString())
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    override fun close() = http.stop(0)
}
