package space.maxsim.tunnel.core

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject

class ClashApi(private val port: Int, private val secret: String) {

    private fun open(path: String, method: String = "GET", timeout: Int = 3000): HttpURLConnection {
        val url = URL("http://127.0.0.1:$port/$path")
        // NO_PROXY keeps loopback calls off any configured system proxy.
        val conn = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = timeout
        conn.readTimeout = timeout
        conn.setRequestProperty("Authorization", "Bearer $secret")
        return conn
    }

    private fun getJson(path: String, timeout: Int = 3000): JSONObject? =
        try {
            val conn = open(path, timeout = timeout)
            try {
                // Non-2xx replies and parse errors both yield null, and disconnect runs either
                // way.
                if (conn.responseCode in 200..299) JSONObject(conn.inputStream.bufferedReader().readText()) else null
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            null
        }

    fun alive(): Boolean = getJson("version", timeout = 1000) != null

    fun select(tag: String): Boolean = try {
        // Always switches the group named proxy; any exception returns false.
        val conn = open("proxies/proxy", "PUT")
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(JSONObject().put("name", tag).toString().toByteArray()) }
        val ok = conn.responseCode in 200..299
        conn.disconnect()
        ok
    } catch (_: Exception) {
        false
    }

    fun delay(tag: String): Int {
        // The 7000 ms read timeout exceeds the 5000 ms probe timeout so the reply can arrive; -1
        // means failure or no delay field.
        val json = getJson("proxies/${enc(tag)}/delay?timeout=5000&url=${enc("https://www.gstatic.com/generate_204")}", timeout = 7000)
        return json?.optInt("delay", -1) ?: -1
    }

    fun now(group: String): String? {
        val json = getJson("proxies/${enc(group)}", timeout = 2000)
        // An empty now value becomes null, the same as a failed request.
        return json?.optString("now")?.takeIf { it.isNotEmpty() }
    }

    fun totals(): Pair<Long, Long>? {
        val json = getJson("connections", timeout = 2000) ?: return null
        // Missing counters read as 0, and null comes only from a failed request.
        return json.optLong("uploadTotal") to json.optLong("downloadTotal")
    }

    fun stream(path: String, isActive: () -> Boolean, onLine: (String) -> Unit) {
        while (isActive()) {
            try {
                val conn = open(path, timeout = 0)
                // Zero disables the read timeout, so isActive is checked only after a line arrives
                // or the connection drops.
                conn.readTimeout = 0
                BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192).use { r ->
                    while (isActive()) {
                        val line = r.readLine() ?: break
                        if (line.isNotEmpty()) onLine(line)
                    }
                }
                conn.disconnect()
            } catch (_: Exception) {
            }
            // Reconnect after a short pause while still active
            if (isActive()) Thread.sleep(1000)
        }
    }

    /**
     * URLEncoder uses form encoding, so spaces become + and are rewritten for paths, e.g. My Group
     * becomes My%20Group.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
