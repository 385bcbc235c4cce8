/*
 * The host's part under Robolectric, which records the services an app starts but runs none:
 * each started intent is handed to TunnelVpnService, created anew after it stopped itself.
 */
package space.maxsim.tunnel

import android.os.Looper
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class Host {
    val app = RuntimeEnvironment.getApplication() as TunnelApp
    val controller = app.controller
    private var service: ServiceController<TunnelVpnService>? = null
    val instance: TunnelVpnService? get() = service?.get()

    private fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) service!!.destroy().also { service = null }
            val s = service ?: Robolectric.buildService(TunnelVpnService::class.java).create().also { service = it }
            s.get().onStartCommand(intent, 0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Does the host's part until [done] holds or [ms] pass; true when it held. */
    fun until(ms: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            pump()
            Thread.sleep(20)
        }
        return true
    }

    /** Runs [block] on the controller's scope while doing the host's part. */
    fun <T> run(block: suspend () -> T): T {
        val job = controller.scope.async { block() }
        check(until { job.isCompleted }) { "timed out" }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        return job.getCompleted()
    }
}
