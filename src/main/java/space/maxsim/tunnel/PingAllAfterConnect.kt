/*
 * Starts the controller's ping of every server once a connection is established.
 */
package space.maxsim.tunnel

/** Фоновые пинги при подключении. */
internal suspend fun pingAllAfterConnect(controller: Controller) {
    controller.pingAll()
}
