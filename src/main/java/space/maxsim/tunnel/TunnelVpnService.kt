/*
 * Starts or stops the tunnel VPN service through intents whose action names the command. The start
 * intent also carries the server name as an extra.
 */
package space.maxsim.tunnel

import android.content.Context
import android.content.Intent
import android.os.Build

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
