/*
 * Holds one server entry as a serializable record; every field has a default, so missing keys
 * still decode.
 */
package space.maxsim.tunnel.core

import kotlinx.serialization.Serializable

@Serializable
data class Server(
    var id: String = "",
    var tag: String = "",
    var name: String = "",
    var protocol: String = "",
    var host: String = "",
    var port: Int = 0,
    var country: String = "",
    var subId: String = "",
    var unsupported: String? = null,
    var outboundJson: String = "",
    var xrayJson: String? = null
)
