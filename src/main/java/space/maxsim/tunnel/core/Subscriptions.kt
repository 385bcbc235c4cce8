/*
 * Downloads a subscription over HTTP, turns its body into Server entries and copies metadata from
 * the response headers onto a Subscription. fetch drives the flow: it checks the scheme, calls get
 * (first with the app User-Agent, then again with a sing-box one if the reply looks like HTML),
 * hands the body to parseBody and finally calls applyHeaders. parseBody picks one parser by the
 * shape of the body: a WireGuard conf, a JSON array of Xray configs, a single JSON object (Xray or
 * sing-box), or plain or base64 link lines. Every parse ends in dedupe, which renames tags in
 * place so they are unique. The object keeps no mutable state of its own.
 */
package space.maxsim.tunnel.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент подписок:
 *  • сперва запрашиваем подписку со своим UA, при HTML-ответе повторяем с UA sing-box;
 *  • при sendHwid добавляем заголовки устройства: x-hwid, x-device-os, x-device-model;
 *  • содержимое может быть WireGuard .conf, голым списком ссылок, base64-списком,
 *    sing-box JSON или Xray JSON — разбираем всё подряд.
 */
object Subscriptions {

    /** User-Agent приложения для запросов подписки. */
    const val USER_AGENT = "Tunnel/0.3 (Android)"

    /** Идентификатор устройства из ANDROID_ID (или модели) для заголовка x-hwid. */
    fun deviceId(ctx: Context): String {
        // ANDROID_ID can be null, and then the model name is used, so such devices of one model
        // send the same x-hwid.
        val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: Build.MODEL
        // Two hashes are taken with the id on opposite sides of the separator. The result is the
        // whole first hash followed by the first six characters of the second.
        val p1 = LinkParser.hash("tunnel|$aid")
        val p2 = LinkParser.hash("$aid|tunnel").substring(0, 6)
        return p1 + p2
    }

    /**
     * sing-box entries whose type is not in this set are skipped by parseSingBoxJson.
     */
    private val singBoxTypes = setOf(
        "vless", "vmess", "trojan", "shadowsocks", "hysteria", "hysteria2",
        "tuic", "anytls", "socks", "http", "ssh", "wireguard",
    )

    /**
     * Carries a message written for the user. It is thrown for a bad scheme, a non-2xx status, an
     * oversized body, an HTML reply and a body with no servers.
     */
    class FetchError(message: String) : Exception(message)

    /** Скачивает подписку и возвращает новую или обновляет переданную. */
    fun fetch(ctx: Context, url0: String, into: Subscription?, sendHwid: Boolean): Subscription {
        val trimmed = url0.trim()
        // Only the scheme is checked, ignoring case, after outer whitespace is trimmed. The
        // trimmed form is what gets stored as sub.url.
        if (!(trimmed.startsWith("https://", ignoreCase = true) ||
                trimmed.startsWith("http://", ignoreCase = true))) {
            throw FetchError("Это не ссылка на подписку: она должна начинаться с https://")
        }
        // Сперва наш UA, при HTML — повтор с UA sing-box.
        var (body, headers) = get(ctx, trimmed, USER_AGENT, sendHwid)
        // On retry both body and headers are replaced, so the headers always belong to the
        // response whose body is parsed.
        if (looksLikeHtml(body)) {
            get(ctx, trimmed, "sing-box/1.14.5", sendHwid).let { (b, h) ->
                body = b
                headers = h
            }
        }
        if (looksLikeHtml(body)) {
            throw FetchError(
                "По ссылке открылась веб-страница, а не подписка. " +
                    "Скопируйте ссылку подписки из бота ещё раз.")
        }

        val servers = parseBody(body)
        // This throws before `into` is touched, so an existing subscription keeps its old servers
        // when the new body yields none.
        if (servers.isEmpty()) throw FetchError("В подписке не нашлось ни одного сервера.")

        // A passed subscription is updated in place. A new one gets an 8-character id from a hash
        // of a random UUID.
        val sub = into ?: Subscription(
            id = LinkParser.hash(UUID.randomUUID().toString()).substring(0, 8))
        sub.url = trimmed
        // The old server list is replaced wholesale, and each new server is tied to this
        // subscription's id first.
        servers.forEach { it.subId = sub.id }
        sub.servers = servers.toMutableList()
        applyHeaders(sub, headers, URL(trimmed).host)
        sub.updatedAt = System.currentTimeMillis()
        // lastError is cleared only here, on success; every failure path throws earlier.
        sub.lastError = null
        return sub
    }

    private fun get(ctx: Context, url: String, ua: String, sendHwid: Boolean):
        Pair<String, Map<String, String>> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 25_000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", ua)
            setRequestProperty("Accept", "*/*")
            // gzip is requested explicitly, so the body is unwrapped by hand below when
            // Content-Encoding says gzip.
            setRequestProperty("Accept-Encoding", "gzip")
            if (sendHwid) {
                setRequestProperty("x-hwid", deviceId(ctx))
                setRequestProperty("x-device-os", "Android")
                setRequestProperty("x-ver-os", Build.VERSION.RELEASE)
                setRequestProperty("x-device-model", Build.MODEL)
            }
        }
        try {
            // Reading responseCode performs the request. Any status outside 200–299 becomes a
            // FetchError, with 401 and 403 sharing one message.
            val code = conn.responseCode
            if (code !in 200..299) {
                throw FetchError(when (code) {
                    401, 403 -> "Сервер подписки отказал в доступе. " +
                        "Проверьте, что подписка оплачена."
                    404 -> "Подписка не найдена (404). Возможно, ссылка устарела."
                    else -> "Сервер подписки ответил ошибкой $code."
                })
            }
            val raw = conn.inputStream.let {
                // contentEncoding may be null, and Kotlin's nullable equals then returns false, so
                // the raw stream is used.
                if (conn.contentEncoding.equals("gzip", true)) GZIPInputStream(it) else it
            }.use { readLimited(it, 16 * 1024 * 1024) }
            // The status line's null key is dropped, names are lowercased and repeated values are
            // joined by commas, which is why applyHeaders looks headers up in lowercase.
            val headers = conn.headerFields
                .filterKeys { it != null }
                .mapKeys { it.key!!.lowercase() }
                .mapValues { it.value.joinToString(",") }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return Pair(String(raw, Charsets.UTF_8), headers)
        } finally {
            // Runs on both success and error, so the connection is released even when a FetchError
            // is thrown.
            conn.disconnect()
        }
    }

    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            // The check comes before the write, and total is a Long. A stream of exactly the limit
            // is accepted, one byte more throws.
            if (total > limit) throw FetchError("Подписка слишком большая.")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    private fun looksLikeHtml(body: String): Boolean {
        // Only the start is checked, ignoring leading whitespace and case.
        val head = body.trimStart().lowercase()
        return head.startsWith("<!doctype") || head.startsWith("<html")
    }

    /** Распознаёт тело в любом из поддерживаемых форматов. */
    fun parseBody(raw: String): List<Server> {
        // A leading byte-order mark is removed so the prefix checks below see the first real
        // character.
        val content = raw.trim().trimStart('\uFEFF')
        val result = mutableListOf<Server>()
        when {
            // Готовый WireGuard .conf целиком
            content.contains("[Interface]", true) &&
                content.contains("[Peer]", true) ->
                LinkParser.parseWireGuardConf(content, "WireGuard")?.let { result.add(it) }
            // Xray full config: массив конфигов
            content.startsWith("[") -> {
                // A malformed JSON body makes the org.json constructor throw JSONException, which
                // is not caught here.
                val arr = JSONArray(content)
                for (i in 0 until arr.length()) {
                    // Non-object elements are skipped. Each config yields at most one server.
                    val obj = arr.optJSONObject(i) ?: continue
                    fromXrayConfig(obj)?.let { result.add(it) }
                }
            }
            // Один JSON-объект с outbounds: Xray- или sing-box-конфиг
            content.startsWith("{") -> {
                val obj = JSONObject(content)
                // Xray-конфиг выдаст outbounds с полем protocol — иначе это sing-box
                val hasXrayOutbound = obj.optJSONArray("outbounds")?.let { arr ->
                    (0 until arr.length()).any { arr.optJSONObject(it)?.has("protocol") == true }
                } ?: false
                // Example: {"outbounds":[{"protocol":"vless"}]} goes to fromXrayConfig, while
                // {"outbounds":[{"type":"vless"}]} goes to parseSingBoxJson.
                if (hasXrayOutbound) {
                    fromXrayConfig(obj)?.let { result.add(it) }
                } else {
                    result.addAll(parseSingBoxJson(obj))
                }
            }
            // Иначе — обычная подписка: ссылки построчно или одной base64-простынёй
            else -> {
                // Without "://" the whole body is tried as base64, and the decoded text is kept
                // only if it contains links. Otherwise the raw text is split into lines, and lines
                // LinkParser.parse rejects are dropped.
                val withLinks = if (content.contains("://")) content
                    else LinkParser.b64(content)?.takeIf { it.contains("://") }
                    ?: content
                withLinks.lines().forEach { line ->
                    LinkParser.parse(line)?.let { result.add(it) }
                }
            }
        }
        return dedupe(result)
    }

    private fun parseSingBoxJson(root: JSONObject): List<Server> {
        val items = mutableListOf<JSONObject>()
        // Outbounds come before endpoints, and source order is kept.
        for (key in listOf("outbounds", "endpoints")) {
            root.optJSONArray(key)?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { items.add(it) }
                }
            }
        }
        val result = mutableListOf<Server>()
        for (entry in items) {
            val type = entry.optString("type")
            if (type !in singBoxTypes) continue
            if (entry.has("detour")) continue          // служебные цепочки
            val peer0 = entry.optJSONArray("peers")?.optJSONObject(0)
            val href = entry.optString("server").ifEmpty { peer0?.optString("address") ?: "" }
            val port = if (entry.has("server_port")) entry.optInt("server_port")
                else peer0?.optInt("port") ?: 0
            if (href.isEmpty()) continue
            // Without a tag, the name falls back to "host:port".
            val tag = entry.optString("tag").ifEmpty { "$href:$port" }

            // Имя протокола для карточки
            val proto = when (type) {
                "vless" -> if (entry.optJSONObject("tls")?.has("reality") == true) "VLESS · Reality" else "VLESS"
                "vmess" -> "VMess"
                "trojan" -> "Trojan"
                "shadowsocks" -> "Shadowsocks"
                "hysteria2" -> "Hysteria2"
                "hysteria" -> "Hysteria"
                "tuic" -> "TUIC"
                "anytls" -> "AnyTLS"
                "socks" -> "SOCKS5"
                "http" -> "HTTP"
                "ssh" -> "SSH"
                "wireguard" -> "WireGuard"
                else -> type
            }
            // Готовый конфиг отдаём как пришёл, но без tag
            val cfg = JSONObject(entry.toString()).apply { remove("tag") }.toString()
            // outboundJson is a copy of the entry minus its tag, so the original JSON object is
            // unchanged. The id hashes type, host, port and tag.
            result.add(Server(
                id = LinkParser.hash("$type|$href|$port|$tag"),
                tag = tag, name = tag, protocol = proto, host = href, port = port,
                country = Countries.detect(tag), outboundJson = cfg,
            ))
        }
        return result
    }

    /** Xray full config → сервер с готовым конфигом. */
    private fun fromXrayConfig(cfg: JSONObject): Server? {
        val outbounds = cfg.optJSONArray("outbounds") ?: return null
        // Only the first outbound with one of the listed protocols is used. Others, such as
        // freedom or blackhole, are passed over.
        val proxy = (0 until outbounds.length())
            .mapNotNull { outbounds.optJSONObject(it) }
            .firstOrNull { it.optString("protocol") in setOf(
                "vless", "vmess", "trojan", "shadowsocks", "hysteria",
                "wireguard", "socks", "http") }
            ?: return null

        // getString cannot fail here, since the protocol was just matched.
        val protocol = proxy.getString("protocol")
        val settings = proxy.optJSONObject("settings")
        // Адрес берём из vnext/servers/peers, иначе прямо из settings
        val endpoint = settings?.optJSONArray("vnext")?.optJSONObject(0)
            ?: settings?.optJSONArray("servers")?.optJSONObject(0)
            ?: settings?.optJSONArray("peers")?.optJSONObject(0)
            ?: settings

        val ep = endpoint?.optString("endpoint") ?: ""   // peers: "host:port"
        // optString returns "" for a missing key, so the endpoint string is used. Example:
        // "[2001:db8::1]:51820" gives host 2001:db8::1 and, below, port 51820. A positive port
        // field wins over the endpoint's port.
        val href = endpoint?.optString("address")?.ifEmpty { ep.substringBeforeLast(':').trim('[', ']') } ?: ""
        val port = endpoint?.optInt("port")?.takeIf { it > 0 } ?: ep.substringAfterLast(':').toIntOrNull() ?: 0
        if (href.isEmpty()) return null

        val stream = proxy.optJSONObject("streamSettings")
        val network = stream?.optString("network")?.ifEmpty { "tcp" } ?: "tcp"
        val security = stream?.optString("security")?.ifEmpty { "none" } ?: "none"
        // The name comes from the config's top-level remarks, else "host:port".
        val remark = cfg.optString("remarks").ifEmpty { "$href:$port" }

        // Убираем служебные поля: tag, proxySettings и sockopt.dialerProxy
        val clean = JSONObject(proxy.toString()).apply {
            // Changes go to a copy, and these fields point at other outbounds by tag.
            remove("tag")
            remove("proxySettings")
            optJSONObject("streamSettings")?.optJSONObject("sockopt")?.remove("dialerProxy")
        }

        val protoLabel = when (protocol) {
            "vless" -> "VLESS"
            "vmess" -> "VMess"
            "trojan" -> "Trojan"
            "shadowsocks" -> "Shadowsocks"
            "hysteria" -> "Hysteria2"
            "wireguard" -> "WireGuard"
            else -> protocol.uppercase()
        }
        // Example: vless with reality over grpc becomes "VLESS · Reality · gRPC". vmess over ws
        // with tls becomes "VMess · WS · TLS".
        val parts = mutableListOf(protoLabel)
        if (security == "reality") parts.add("Reality")
        // tcp/raw — транспорт по умолчанию, его не показываем
        if (network !in setOf("tcp", "raw")) parts.add(if (network == "grpc") "gRPC" else network.uppercase())
        if (security == "tls") parts.add("TLS")

        return Server(
            id = LinkParser.hash("$protocol|$href|$port|$remark"),
            tag = remark, name = remark, protocol = parts.joinToString(" · "), host = href, port = port,
            country = Countries.detect(remark),
            xrayJson = clean.toString(),
        )
    }

    /** Делает теги серверов уникальными, добавляя суффикс -2, -3, … */
    fun dedupe(list: List<Server>): List<Server> {
        // Tags are renamed in place, and the same list is returned. Example: A, A, A-2 becomes A,
        // A-2, A-2-2, because the third tag collides with the renamed second one.
        val seen = HashSet<String>()
        for (s in list) {
            var tag = s.tag
            var n = 2
            while (!seen.add(tag)) {
                tag = "${s.tag}-$n"
                n++
            }
            s.tag = tag
        }
        return list
    }

    /** Разбирает заголовки подписки и перекладывает их на саму подписку. */
    private fun applyHeaders(sub: Subscription, h: Map<String, String>, host: String) {
        // subscription-userinfo: upload=…; download=…; total=…; expire=…
        h["subscription-userinfo"]?.split(';')?.forEach { part ->
            val kv = part.split('=', limit = 2)
            // Parts without '=' or with a non-numeric value are skipped, and unknown keys are
            // ignored. Example: "upload=10; total=100" sets only upload and total.
            val value = kv.getOrNull(1)?.trim()?.toLongOrNull() ?: return@forEach
            when (kv[0].trim().lowercase()) {
                "upload" -> sub.upload = value
                "download" -> sub.download = value
                "total" -> sub.total = value
                "expire" -> sub.expire = value
            }
        }
        // Имя: заголовок (возможно, с префиксом base64:) → иначе хост из ссылки
        var title = h["profile-title"]
        // "base64:" is seven characters. A value that fails to decode becomes null.
        if (title != null && title.startsWith("base64:", true)) {
            title = LinkParser.b64(title.substring(7))
        }
        // The name is replaced when the header is present or the current name is blank. A blank or
        // undecodable title falls back to the URL host.
        if (sub.name.isBlank() || title != null) {
            sub.name = title?.trim()?.ifEmpty { null } ?: host
        }
        // Only positive values are used, clamped to 1–168 hours: 500 becomes 168.
        h["profile-update-interval"]?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.let {
            sub.updateHours = it.coerceIn(1, 168)
        }
        // Absent headers leave existing values untouched, which matters when `into` is reused.
        h["support-url"]?.let { sub.supportUrl = it.trim() }
        h["profile-web-page-url"]?.let { sub.webPage = it.trim() }
        // Same base64 handling as the title. A blank result clears the announcement to null.
        h["announce"]?.let { raw ->
            val text = if (raw.startsWith("base64:", true)) LinkParser.b64(raw.substring(7)) else raw
            sub.announce = text?.trim()?.ifEmpty { null }
        }
    }
}
