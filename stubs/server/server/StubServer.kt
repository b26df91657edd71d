// Stand-in for the company's server, which can't be had here: a small working replacement on the
// JDK's HTTP server, bound to 127.0.0.1 on a free port. It accepts one token, serves the windows it
// was made with and keeps the points it receives, in order, for its caller to read.
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/** [windows]: start and end in epoch millis, and the end's label. */
class StubServer(private val token: String, private val windows: List<Triple<Long, Long, String>>) : AutoCloseable {
    val points: MutableList<JSONObject> = Collections.synchronizedList(ArrayList())
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/me/") { ex ->
            val route = ex.requestMethod + " " + ex.requestURI.path
            val (code, body) = when {
                ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to "{}"
                route == "GET /api/me/window" -> 200 to JSONObject().put("windows", JSONArray(windows.map {
                    JSONObject().put("start", Instant.ofEpochMilli(it.first).toString())
                        .put("end", Instant.ofEpochMilli(it.second).toString()).put("end_label", it.third)
                })).toString()
                route == "POST /api/me/locations" -> {
                    val a = JSONObject(ex.requestBody.bufferedReader().readText()).getJSONArray("points")
                    for (i in 0 until a.length()) points.add(a.getJSONObject(i))
                    200 to "{}"
                }
                else -> 404 to "{}"
            }
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    override fun close() = http.stop(0)
}
