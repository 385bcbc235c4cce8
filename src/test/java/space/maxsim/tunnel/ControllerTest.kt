package space.maxsim.tunnel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.maxsim.tunnel.core.Subscriptions

@RunWith(RobolectricTestRunner::class)
class ControllerTest {
    // The VPN server that the links point to: it accepts TCP connections.
    private val remote = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val url get() = "http://127.0.0.1:${http.address.port}/sub"
    private val requests = CopyOnWriteArrayList<HttpExchange>()
    private val messages = CopyOnWriteArrayList<String>()
    private var respond: (HttpExchange) -> Pair<Int, String> = { 200 to links }
    private val links get() = "socks5://127.0.0.1:${remote.localPort}#Germany\n" +
        "vless://uuid@127.0.0.1:${remote.localPort}?type=xhttp&security=tls#\uD83C\uDDF3\uD83C\uDDF1 NL"
    private lateinit var host: Host
    private val c get() = host.controller

    @Before
    fun setUp() {
        thread(isDaemon = true) { runCatching { while (true) remote.accept().close() } }
        http.createContext("/") { ex ->
            requests.add(ex)
            val (code, body) = respond(ex)
            ex.sendResponseHeaders(code, body.toByteArray().size.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        http.start()
        host = Host()
        c.listener = { messages.add(it) }
        c.askConsent = { _, answer -> answer(true) }
    }

    @After
    fun tearDown() {
        if (c.connected) host.run { c.disconnect() }
        http.stop(0)
        remote.close()
    }

    private fun posted(type: String) = messages.map { JSONObject(it) }.filter { it.getString("type") == type }

    private val closed = "\nsocks5://127.0.0.1:1#Closed"
    private val reachable = mapOf("Germany" to true, "\uD83C\uDDF3\uD83C\uDDF1 NL" to true, "Closed" to false)

    @Test
    fun connectPingsStatsSelectAndDisconnect() {
        respond = { 200 to links + closed }
        host.run { c.addSubscription(url) }
        host.run { c.connect() }
        assertTrue(c.connected)
        val api = c.api!!
        assertTrue(api.alive())
        assertTrue(host.until { c.pings.mapValues { it.value >= 0 } == reachable })
        assertTrue(host.until { posted("stats").isNotEmpty() && posted("log").any { it.getString("line").startsWith("sing-box started") } })
        assertTrue(host.until { c.autoNow in c.pings.keys })

        host.run { c.select("Germany") }
        assertEquals("Germany", api.now("proxy"))
        assertEquals("Germany", c.state.settings.selectedBySub[c.state.settings.activeSub])

        host.run { c.disconnect() }
        assertFalse(c.connected)
        assertTrue(shadowOf(host.instance).isStoppedBySelf)
        assertFalse(api.alive())
    }

    @Test
    fun pingWithoutConnectionIsATcpConnect() {
        respond = { 200 to links + closed }
        host.run { c.addSubscription(url) }
        host.run { c.pingAll() }
        assertEquals(reachable, c.pings.mapValues { it.value >= 0 })
    }

    @Test
    fun refusedConsentStartsNoService() {
        host.run { c.addSubscription(url) }
        c.askConsent = { _, answer -> answer(false) }
        host.run { c.connect() }
        assertFalse(c.connected)
        assertNull(host.instance)
        assertTrue(posted("log").last().getString("line").contains("нет разрешения"))
    }

    @Test
    fun coreThatStopsAnsweringIsReconnected() {
        host.run { c.addSubscription(url) }
        host.run { c.connect() }
        val first = c.api!!
        host.instance!!.box!!.close()
        assertTrue(host.until(30_000) { c.connected && c.api !== first && c.api!!.alive() })
        assertTrue(posted("log").any { it.getString("line").startsWith("Переподключение") })
    }

    @Test
    fun addSubscriptionFillsStateAndStoreAndReadsProviderHeaders() {
        respond = { ex ->
            ex.responseHeaders.add("subscription-userinfo", "upload=1; download=2; total=30; expire=1700000000")
            ex.responseHeaders.add("profile-title", "base64:0JzQvtC5IFZQTg==")
            ex.responseHeaders.add("profile-update-interval", "6")
            ex.responseHeaders.add("support-url", "https://t.me/support")
            ex.responseHeaders.add("profile-web-page-url", "https://example.com")
            ex.responseHeaders.add("announce", "base64:0J/RgNC40LLQtdGC")
            200 to links
        }
        host.run { c.addSubscription(url) }
        val sub = c.state.subs.single()
        assertEquals(sub.id, c.state.settings.activeSub)
        assertEquals(listOf("Germany", "\uD83C\uDDF3\uD83C\uDDF1 NL"), sub.servers.map { it.tag })
        assertEquals(listOf("DE", "NL"), sub.servers.map { it.country })
        assertEquals(listOf(1L, 2L, 30L, 1700000000L), listOf(sub.upload, sub.download, sub.total, sub.expire))
        assertEquals("Мой VPN", sub.name)
        assertEquals(6, sub.updateHours)
        assertEquals("https://t.me/support", sub.supportUrl)
        assertEquals("https://example.com", sub.webPage)
        assertEquals("Привет", sub.announce)
        // The store is read back by the next start.
        assertEquals(c.state, Controller(host.app).state)
        assertTrue(posted("state").last().getJSONObject("state").getJSONArray("subs").length() == 1)
    }

    @Test
    fun sendsDeviceHeadersWhenAskedAndRetriesAsSingBoxOnHtml() {
        respond = { ex ->
            200 to if (ex.requestHeaders.getFirst("User-Agent").startsWith("sing-box")) links else "<!DOCTYPE html><html></html>"
        }
        host.run { c.addSubscription(url) }
        assertEquals(2, c.state.subs.single().servers.size)
        val (own, singBox) = requests.map { it.requestHeaders }
        assertEquals(Subscriptions.USER_AGENT, own.getFirst("User-Agent"))
        assertTrue(singBox.getFirst("User-Agent").startsWith("sing-box/"))
        assertEquals(Subscriptions.deviceId(host.app), own.getFirst("x-hwid"))
        assertTrue(Subscriptions.deviceId(host.app).matches(Regex("[0-9a-f]{16}")))
        assertEquals("Android", own.getFirst("x-device-os"))
        assertTrue(own.containsKey("x-ver-os") && own.containsKey("x-device-model"))

        c.state.settings.sendHwid = false
        requests.clear()
        respond = { 200 to links }
        host.run { c.addSubscription(url) }
        assertEquals(1, c.state.subs.size)
        assertFalse(requests.single().requestHeaders.containsKey("x-hwid"))
    }

    @Test
    fun failuresArePostedAndAFailedRefreshKeepsTheSubscription() {
        val big = "a".repeat(16 * 1024 * 1024 + 1)
        val cases = listOf(
            Triple("ftp://x", 200 to links, "Это не ссылка на подписку"),
            Triple(url, 401 to "", "Сервер подписки отказал в доступе"),
            Triple(url, 404 to "", "Подписка не найдена (404)"),
            Triple(url, 500 to "", "Сервер подписки ответил ошибкой 500."),
            Triple(url, 200 to "<html></html>", "По ссылке открылась веб-страница"),
            Triple(url, 200 to "nothing here", "В подписке не нашлось ни одного сервера."),
            Triple(url, 200 to big, "Подписка слишком большая."),
        )
        for ((link, answer, error) in cases) {
            respond = { answer }
            host.run { c.addSubscription(link) }
            assertTrue(error, posted("error").last().getString("message").startsWith(error))
        }
        assertTrue(c.state.subs.isEmpty())

        respond = { 200 to links }
        host.run { c.addSubscription(url) }
        respond = { 500 to "" }
        host.run { c.addSubscription(url) }
        val sub = Controller(host.app).state.subs.single()
        assertEquals("Сервер подписки ответил ошибкой 500.", sub.lastError)
        assertEquals(2, sub.servers.size)
    }

    @Test
    fun unreadableStateIsKeptAsBadAndTheAppStartsFresh() {
        File(host.app.filesDir, "state.json").writeText("{broken")
        val fresh = Controller(host.app)
        assertTrue(fresh.state.subs.isEmpty())
        assertEquals("{broken", File(host.app.filesDir, "state.bad.json").readText())
    }
}
