/*
 * Stand-in for the sing-box core, a native library that no registry here serves. It opens no tun
 * and carries no traffic, so its traffic figures stay at zero. From the config it got it serves
 * the clash API on external_controller, checking the Bearer secret: version, the selector and
 * urltest groups, switching the selector, delay tests (a TCP connect to the outbound's server),
 * connections' totals, and the traffic and logs streams.
 */
package singbox

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class SingBox(config: String) {
    private val root = JSONObject(config)
    private val api = root.getJSONObject("experimental").getJSONObject("clash_api")
    private val secret = api.optString("secret")
    // tag → сервер и порт исходящего
    private val targets = HashMap<String, Pair<String, Int>>()
    private val groups = HashMap<String, JSONObject>()
    private val delays = ConcurrentHashMap<String, Int>()
    private val logs = CopyOnWriteArrayList<String>()
    @Volatile private var selected = ""
    @Volatile private var running = false
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        for (key in listOf("outbounds", "endpoints")) {
            val list = root.optJSONArray(key) ?: continue
            for (i in 0 until list.length()) {
                val ob = list.getJSONObject(i)
                val peer = ob.optJSONArray("peers")?.optJSONObject(0)
                when (ob.optString("type")) {
                    "selector", "urltest" -> groups[ob.getString("tag")] = ob
                    "wireguard" -> targets[ob.getString("tag")] = peer!!.getString("address") to peer.getInt("port")
                    "direct", "block" -> {}
                    else -> targets[ob.getString("tag")] = ob.getString("server") to ob.getInt("server_port")
                }
            }
        }
        selected = groups["proxy"]?.optString("default").orEmpty()
    }

    fun start() {
        val (host, port) = api.getString("external_controller").split(':').let { it[0] to it[1].toInt() }
        pool = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(host, port), 0).apply {
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            setExecutor(pool)
            start()
        }
        running = true
        log("sing-box started: ${targets.size} outbounds")
    }

    fun close() {
        running = false
        server?.stop(0)
        pool?.shutdownNow()
    }

    private fun log(line: String) {
        logs.add(line)
    }

    private fun members(group: String): List<String> {
        val list = groups[group]?.optJSONArray("outbounds") ?: JSONArray()
        return (0 until list.length()).map { list.getString(it) }
    }

    private fun now(group: String): String = when (groups[group]?.optString("type")) {
        "selector" -> selected
        else -> members(group).minByOrNull { delays[it] ?: Int.MAX_VALUE }.orEmpty()
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $secret")
            return reply(ex, 401, JSONObject().put("message", "Unauthorized"))
        val path = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val query = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        when {
            path == listOf("version") -> reply(ex, 200, JSONObject().put("version", "stand-in"))
            path == listOf("connections") -> reply(ex, 200, JSONObject().put("uploadTotal", 0).put("downloadTotal", 0))
            path == listOf("traffic") -> stream(ex, 1000) { listOf(JSONObject().put("up", 0).put("down", 0)) }
            path == listOf("logs") -> {
                var next = 0
                stream(ex, 200) { logs.drop(next).also { next += it.size }.map { JSONObject().put("type", "info").put("payload", it) } }
            }
            path.size == 3 && path[0] == "proxies" && path[2] == "delay" -> delay(ex, path[1], query["timeout"]?.toIntOrNull() ?: 5000)
            path.size == 2 && path[0] == "proxies" && ex.requestMethod == "PUT" -> {
                val name = JSONObject(ex.requestBody.readBytes().decodeToString()).optString("name")
                if (groups[path[1]]?.optString("type") != "selector" || name !in members(path[1]))
                    return reply(ex, 400, JSONObject().put("message", "no such outbound: $name"))
                selected = name
                log("${path[1]} -> $name")
                reply(ex, 204, null)
            }
            path.size == 2 && path[0] == "proxies" && path[1] in groups ->
                reply(ex, 200, JSONObject().put("name", path[1]).put("type", groups[path[1]]!!.getString("type"))
                    .put("now", now(path[1])).put("all", JSONArray(members(path[1]))))
            else -> reply(ex, 404, JSONObject().put("message", "not found"))
        }
    }

    private fun delay(ex: HttpExchange, tag: String, timeout: Int) {
        val (host, port) = targets[tag] ?: return reply(ex, 404, JSONObject().put("message", "no such outbound: $tag"))
        val start = System.nanoTime()
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), timeout) }
        } catch (e: Exception) {
            log("delay $tag: ${e.message}")
            return reply(ex, 504, JSONObject().put("message", "timeout"))
        }
        val ms = ((System.nanoTime() - start) / 1_000_000).toInt()
        delays[tag] = ms
        reply(ex, 200, JSONObject().put("delay", ms))
    }

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        ex.sendResponseHeaders(code, if (body == null) -1 else bytes.size.toLong())
        if (body != null) ex.responseBody.write(bytes)
    }

    /** Поток строк JSON: раз в [pause] мс пишет то, что даёт [next]. */
    private fun stream(ex: HttpExchange, pause: Long, next: () -> List<JSONObject>) {
        ex.sendResponseHeaders(200, 0)
        while (running) {
            next().forEach { ex.responseBody.write("$it\n".toByteArray()) }
            ex.responseBody.flush()
            Thread.sleep(pause)
        }
    }
}
