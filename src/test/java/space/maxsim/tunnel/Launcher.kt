/*
 * Starts the app under Robolectric through its own manifest and does the user's part: adds the
 * subscription from -Dsub=URL, connects, waits, pings every server and disconnects. Every message
 * the app posts is printed. Run: mvn -q test -Dtest=Launcher -Dsub=URL
 */
package space.maxsim.tunnel

import kotlinx.coroutines.delay
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val host = Host()
        val c = host.controller
        c.listener = { println(it) }
        c.askConsent = { _, answer -> answer(true) }
        host.run { c.addSubscription(System.getProperty("sub") ?: error("-Dsub=URL")) }
        host.run { c.connect() }
        host.run { delay(5000) }
        host.run { c.pingAll() }
        host.run { c.disconnect() }
    }
}
