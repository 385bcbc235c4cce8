/*
 * Starts or stops the tunnel VPN service through intents whose action names the command. The start
 * intent also carries the server name as an extra.
 */
package space.maxsim.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import java.net.ServerSocket
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import singbox.SingBox
import space.maxsim.tunnel.core.ClashApi
import space.maxsim.tunnel.core.LinkParser
import space.maxsim.tunnel.core.Server
import xray.Xray

/**
 * Запускает [TunnelVpnService] с указанным сервером (на API 26+ как foreground-сервис).
 */
fun Context.startTunnelService(serverName: String) {
    val intent = Intent(this, TunnelVpnService::class.java)
        .setAction("space.maxsim.tunnel.START")
        .putExtra("server", serverName)
    // From API 26 the service must call startForeground shortly after a foreground start.
    if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent) else startService(intent)
}

/** Просит сервис остановиться. */
fun Context.stopTunnelService() {
    startService(Intent(this, TunnelVpnService::class.java).setAction("space.maxsim.tunnel.STOP"))
}

/** VPN-сервис: держит уведомление и ядра sing-box и Xray. */
class TunnelVpnService : VpnService() {
    internal var box: SingBox? = null
    private var xrays = listOf<Xray>()
    private val controller get() = (application as TunnelApp).controller

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "space.maxsim.tunnel.START" -> start(intent.getStringExtra("server") ?: "")
            "space.maxsim.tunnel.STOP" -> {
                closeCores()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                controller.disconnectResult.complete("disconnected" to null)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        closeCores()
        super.onDestroy()
    }

    private fun start(server: String) {
        startForeground(1, notification(server))
        val result = controller.connectResult
        thread(name = "core-start") {
            try {
                closeCores()
                val port = freePort()
                val secret = UUID.randomUUID().toString()
                val xrayConfigs = mutableListOf<String>()
                val config = buildConfig(controller.activeServers(), controller.state.settings.selected, port, secret, xrayConfigs)
                xrays = xrayConfigs.map { Xray(it).apply { start() } }
                box = SingBox(config).apply { start() }
                // Ядро готово, когда отвечает его API.
                val api = ClashApi(port, secret)
                repeat(50) {
                    if (api.alive()) {
                        controller.api = api
                        result.complete("connected" to null)
                        return@thread
                    }
                    Thread.sleep(100)
                }
                throw IllegalStateException("ядро не ответило")
            } catch (e: Exception) {
                closeCores()
                result.complete("error" to (e.message ?: e.toString()))
            }
        }
    }

    @Synchronized
    private fun closeCores() {
        box?.close(); box = null
        xrays.forEach { it.close() }; xrays = listOf()
    }

    private fun notification(server: String): Notification {
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, "vpn")
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder.setSmallIcon(R.drawable.ic_stat).setContentTitle("Подключено")
            .setContentText(server).setOngoing(true).build()
    }
}

private fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * Конфиг sing-box из серверов активной подписки, в группе proxy выбран [selected]. Серверы только с xrayJson идут через socks на
 * локальный порт, где их слушает ядро Xray; его конфиги добавляются в [xray].
 */
internal fun buildConfig(servers: List<Server>, selected: String, port: Int, secret: String, xray: MutableList<String>): String {
    val outbounds = JSONArray()
    val endpoints = JSONArray()
    val tags = mutableListOf<String>()
    for (s in servers) {
        if (s.unsupported != null) continue
        val xrayJson = s.xrayJson
        val ob = if (s.outboundJson.isNotEmpty()) JSONObject(s.outboundJson)
        else if (xrayJson != null) {
            val local = freePort()
            xray.add(JSONObject()
                .put("inbounds", JSONArray().put(JSONObject().put("protocol", "socks")
                    .put("listen", "127.0.0.1").put("port", local)))
                .put("outbounds", JSONArray().put(JSONObject(xrayJson))).toString())
            JSONObject().put("type", "socks").put("server", "127.0.0.1").put("server_port", local)
        } else continue
        ob.put("tag", s.tag)
        (if (ob.optString("type") == "wireguard") endpoints else outbounds).put(ob)
        tags.add(s.tag)
    }
    outbounds.put(JSONObject().put("type", "selector").put("tag", "proxy")
        .put("outbounds", LinkParser.arr(listOf("auto") + tags)).put("default", selected))
    outbounds.put(JSONObject().put("type", "urltest").put("tag", "auto").put("outbounds", LinkParser.arr(tags)))
    outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
    return JSONObject()
        .put("inbounds", JSONArray().put(JSONObject().put("type", "tun").put("tag", "tun-in")
            .put("address", LinkParser.arr(listOf("172.19.0.1/30"))).put("auto_route", true)))
        .put("outbounds", outbounds)
        .put("endpoints", endpoints)
        .put("route", JSONObject().put("final", "proxy"))
        .put("experimental", JSONObject().put("clash_api", JSONObject()
            .put("external_controller", "127.0.0.1:$port").put("secret", secret)))
        .toString()
}
