/*
 * Stand-in for the Xray core, a native library that no registry here serves. It reads the socks
 * inbounds of its config and listens on their ports; it speaks no proxy protocol and carries no
 * traffic: a connection is accepted and closed.
 */
package xray

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject

class Xray(private val config: String) {
    private val sockets = mutableListOf<ServerSocket>()

    fun start() {
        val inbounds = JSONObject(config).optJSONArray("inbounds") ?: return
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(i)
            if (inbound.optString("protocol") != "socks") continue
            val socket = ServerSocket(inbound.getInt("port"), 50,
                InetAddress.getByName(inbound.optString("listen", "127.0.0.1")))
            sockets.add(socket)
            thread(isDaemon = true, name = "xray-${socket.localPort}") {
                runCatching { while (true) socket.accept().close() }
            }
        }
    }

    fun close() {
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
    }
}
