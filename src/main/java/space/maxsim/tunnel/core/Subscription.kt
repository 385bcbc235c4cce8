/*
 * Holds one subscription's data: its source URL, server list, traffic counters, expiry, refresh
 * interval and optional provider text, serializable with kotlinx.serialization.
 */
package space.maxsim.tunnel.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when fields are absent; updateHours then
 * falls back to 12.
 */
@Serializable
data class Subscription(
    var id: String = "",
    var name: String = "",
    var url: String = "",
    var servers: List<Server> = arrayListOf(),
    var upload: Long = 0,
    var download: Long = 0,
    var total: Long = 0,
    var expire: Long = 0,
    var updatedAt: Long = 0,
    var updateHours: Int = 12,
    var supportUrl: String? = null,
    var webPage: String? = null,
    var announce: String? = null,
    var lastError: String? = null,
)
