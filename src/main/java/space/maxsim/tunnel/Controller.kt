/*
 * The app's surface for a UI: holds the state loaded with Store, the pings, the traffic figures
 * and the auto group's choice, and runs subscriptions, connect, switching and disconnect. Every
 * change is posted as a JSON message to the listener that the UI sets.
 */
package space.maxsim.tunnel

import android.content.Context
import android.content.Intent
import android.net.VpnService
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONObject
import space.maxsim.tunnel.core.AppState
import space.maxsim.tunnel.core.ClashApi
import space.maxsim.tunnel.core.Store
import space.maxsim.tunnel.core.Subscriptions

class Controller(private val ctx: Context) {

    val state: AppState = Store.load(ctx)
    val pings = ConcurrentHashMap<String, Int>()
    @Volatile var up = 0L
    @Volatile var down = 0L
    @Volatile var totUp = 0L
    @Volatile var totDown = 0L
    @Volatile var autoNow: String? = null
    @Volatile var connected = false

    /** Слушатель сообщений (ставит UI). */
    var listener: ((String) -> Unit)? = null
    /** Запрос согласия на VPN (ставит UI): интент системы и ответ. */
    var askConsent: ((Intent, (Boolean) -> Unit) -> Unit)? = null

    // Задаёт сервис: API ядра и итоги запуска и остановки (статус и текст ошибки).
    @Volatile var api: ClashApi? = null
    @Volatile var connectResult = CompletableDeferred<Pair<String, String?>>()
    @Volatile var disconnectResult = CompletableDeferred<Pair<String, String?>>()

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var statsJob: Job? = null

    fun post(msg: String) {
        listener?.invoke(msg)
    }

    fun log(line: String) = post(JSONObject().put("type", "log").put("line", line).toString())

    fun pushState() = post(JSONObject().put("type", "state")
        .put("state", JSONObject(Store.json.encodeToString(AppState.serializer(), state)))
        .put("connected", connected).put("autoNow", autoNow ?: JSONObject.NULL)
        .put("pings", JSONObject(pings.toMap())).toString())

    private fun save() = Store.save(ctx, state)

    internal fun activeServers() =
        state.subs.firstOrNull { it.id == state.settings.activeSub }?.servers.orEmpty()

    /** Добавляет подписку или обновляет ту, у которой тот же URL. */
    suspend fun addSubscription(url: String) = withContext(Dispatchers.IO) {
        val old = state.subs.firstOrNull { it.url == url.trim() }
        try {
            val sub = Subscriptions.fetch(ctx, url, old, state.settings.sendHwid)
            if (old == null) state.subs.add(sub)
            if (state.settings.activeSub.isEmpty()) state.settings.activeSub = sub.id
        } catch (e: Exception) {
            old?.lastError = e.message
            post(JSONObject().put("type", "error").put("message", e.message ?: e.toString()).toString())
        }
        save()
        pushState()
    }

    /** Запоминает выбор и переключает группу proxy в ядре. */
    suspend fun select(tag: String) = withContext(Dispatchers.IO) {
        state.settings.selected = tag
        if (state.settings.activeSub.isNotEmpty()) state.settings.selectedBySub[state.settings.activeSub] = tag
        save()
        if (connected) api?.select(tag)
        pushState()
    }

    suspend fun connect() {
        try {
            val consent = VpnService.prepare(ctx)
            if (consent != null) {
                val granted = suspendCancellableCoroutine { c ->
                    askConsent?.invoke(consent, GrantedCallback(c)) ?: GrantedCallback(c)(false)
                }
                if (!granted) throw IllegalStateException("нет разрешения на VPN")
            }
            val selected = state.settings.selected
            val result = CompletableDeferred<Pair<String, String?>>().also { connectResult = it }
            ctx.startTunnelService(activeServers().firstOrNull { it.tag == selected }?.name ?: selected)
            val (status, error) = awaitConnectResult(result)
            if (status != "connected") throw IllegalStateException(error ?: status)
            val api = api ?: throw IllegalStateException("нет API ядра")
            connected = true
            statsJob = scope.launch { runStats(this, api, this@Controller) }
            scope.launch { pingAllAfterConnect(this@Controller) }
        } catch (e: Exception) {
            log("Не удалось подключиться: ${e.message}")
        }
        pushState()
    }

    suspend fun disconnect() {
        statsJob?.cancel()
        connected = false
        val result = CompletableDeferred<Pair<String, String?>>().also { disconnectResult = it }
        ctx.stopTunnelService()
        awaitDisconnectResult(result)
        api = null
        pushState()
    }

    /** Переподключение в своей области: отмена задачи статистики его не прерывает. */
    suspend fun recover(reason: String) {
        log("Переподключение: $reason")
        scope.launch { disconnect(); connect() }
    }

    suspend fun pingAll() = withContext(Dispatchers.IO) {
        val limit = Semaphore(8)
        val api = if (connected) api else null
        activeServers().forEach { launch { pingOne(this@Controller, limit, it, api) } }
    }

    fun tcpPing(host: String, port: Int): Int = try {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
        ((System.nanoTime() - start) / 1_000_000).toInt()
    } catch (_: Exception) {
        -1
    }
}
