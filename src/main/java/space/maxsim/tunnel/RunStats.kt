/*
 * Feeds live core statistics into the controller while the scope stays active. Two launched
 * coroutines stream traffic rates and info logs. The loop then polls totals every second,
 * refreshes the auto group's choice, and posts a stats message.
 */
package space.maxsim.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import space.maxsim.tunnel.core.ClashApi

internal suspend fun runStats(scope: CoroutineScope, api: ClashApi, controller: Controller) {
    scope.launch {
        api.stream("traffic", { isActive }) { json ->
            runCatching {
                // runCatching drops a malformed line, so the previous up and down values stay in
                // place.
                val o = JSONObject(json); controller.up = o.optLong("up"); controller.down = o.optLong("down")
            }
        }
    }
    scope.launch {
        api.stream("logs?level=info", { isActive }) { json ->
            runCatching { controller.log(JSONObject(json).optString("payload")) }
        }
    }
    // fail counts consecutive failed totals polls and resets on success. Six failures in a row,
    // about six seconds, launch recovery and end the loop.
    var fail = 0; var n = 0
    while (scope.isActive) {
        delay(1000L)
        val totals = api.totals()
        if (totals != null) {
            val (tu, td) = totals
            controller.totUp = tu; controller.totDown = td; fail = 0
        } else if (++fail >= 6) { scope.launch { controller.recover("ядро перестало отвечать") }; break }
        // раз в 5 тиков обновляем текущий выбор группы auto, только когда выбран режим auto
        if (n++ % 5 == 0 && controller.state.settings.selected == "auto") {
            val now = api.now("auto")
            if (now != controller.autoNow) { controller.autoNow = now; controller.pushState() }
        }
        // Posted on every tick, even after a failed poll, so it then carries the last known
        // totals.
        controller.post(JSONObject().put("type", "stats").put("up", controller.up).put("down", controller.down)
            .put("totalUp", controller.totUp).put("totalDown", controller.totDown).toString())
    }
}
