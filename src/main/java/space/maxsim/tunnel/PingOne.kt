/*
 * Measures one server's latency while holding a permit from a shared semaphore, stores the result
 * under the server tag, and pushes state.
 */
package space.maxsim.tunnel

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import space.maxsim.tunnel.core.ClashApi
import space.maxsim.tunnel.core.Server

internal suspend fun pingOne(controller: Controller, limit: Semaphore, server: Server, api: ClashApi?) {
    limit.withPermit {
        // Uses the core API's delay test when an API is present, otherwise a TCP ping to host and
        // port.
        controller.pings[server.tag] = if (api != null) api.delay(server.tag) else controller.tcpPing(server.host, server.port)
        controller.pushState()
    }
}
