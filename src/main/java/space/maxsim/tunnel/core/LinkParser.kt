/*
 * Turns one server link into a Server whose outboundJson is a JSON outbound object with fields
 * such as type, server, server_port and tls, and also reads a WireGuard .conf text into the same
 * shape. parse picks a per-scheme builder from the text before "://". Most builders split the link
 * with Url.split and read parameters through Url.q. They then assemble the outbound with the
 * shared tls, transport and label helpers. Every builder ends in finish, which checks the address,
 * derives the name and a short id, and attaches an unsupported note that callers can show instead
 * of connecting.
 */
package space.maxsim.tunnel.core

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * Разбор ссылок серверов: vless / vmess / trojan / ss / hysteria2 / tuic / wireguard / socks.
 * Результат сразу отдаёт готовый outboundJson.
 */
object LinkParser {

    class Url {
        var user = ""
        var host = ""
        var portRaw = ""
        var port = 0
        var name = ""
        val query = HashMap<String, String>()
        /**
         * Looks a key up ignoring case and treats an empty value as missing, so "?sni=" falls
         * through to the next fallback in a ?: chain.
         */
        fun q(key: String): String? = query.entries.firstOrNull { it.key.equals(key, true) }?.value
            ?.takeIf { it.isNotEmpty() }

        companion object {
            /** Разбирает scheme://user@host:port?query#name. */
            fun split(s: String): Url {
                val url = Url()
                // Everything before "://" is dropped; the scheme has already been chosen by the
                // caller.
                var rest = s.substring(s.indexOf("://") + 3)
                val hash = rest.indexOf('#')
                // The fragment is cut first so that a '?' or '@' inside the display name cannot be
                // read as query or user info.
                if (hash >= 0) { url.name = dec(rest.substring(hash + 1)); rest = rest.substring(0, hash) }
                val qm = rest.indexOf('?')
                if (qm >= 0) {
                    // A key without '=' is stored with an empty value, which q then reports as
                    // absent. A repeated key keeps its last value.
                    rest.substring(qm + 1).split('&').filter { it.isNotEmpty() }.forEach { pair ->
                        val eq = pair.indexOf('=')
                        val key = if (eq >= 0) pair.substring(0, eq) else pair
                        val value = if (eq >= 0) pair.substring(eq + 1) else ""
                        url.query[dec(key)] = dec(value)
                    }
                    rest = rest.substring(0, qm)
                }
                var hostPart = rest.trimEnd('/')
                // lastIndexOf makes the last '@' the separator, so an '@' inside the user part
                // stays in user.
                val at = hostPart.lastIndexOf('@')
                if (at >= 0) { url.user = dec(hostPart.substring(0, at)); hostPart = hostPart.substring(at + 1) }
                // Bracketed IPv6: "[::1]:443" gives host "::1" and portRaw "443". A missing ']'
                // throws, and parse turns that into null.
                if (hostPart.startsWith("[")) {
                    val close = hostPart.indexOf(']')
                    url.host = hostPart.substring(1, close)
                    val after = hostPart.substring(close + 1)
                    if (after.startsWith(":")) url.portRaw = after.substring(1)
                } else {
                    // lastIndexOf keeps a bare colon-rich host intact only up to its last colon,
                    // which is taken as the port separator.
                    val colon = hostPart.lastIndexOf(':')
                    if (colon >= 0) {
                        url.host = hostPart.substring(0, colon)
                        url.portRaw = hostPart.substring(colon + 1)
                    } else {
                        url.host = hostPart
                    }
                }
                // порт — ведущие цифры portRaw (в portRaw может быть диапазон)
                url.port = url.portRaw.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
                return url
            }
        }
    }

    /**
     * Returns null for blank lines, '#' comment lines, text without a scheme, unknown schemes, and
     * any exception thrown by a builder, including finish's address check.
     */
    fun parse(raw: String): Server? {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return null
        val schemeEnd = line.indexOf("://")
        // schemeEnd == 0 means the text starts with "://", which has no scheme to dispatch on.
        if (schemeEnd <= 0) return null
        return try {
            when (line.substring(0, schemeEnd).lowercase()) {
                "vless" -> vless(line)
                "vmess" -> vmess(line)
                "trojan" -> trojan(line)
                "ss" -> shadowsocks(line)
                "anytls" -> anyTls(line)
                "hysteria2", "hy2" -> hysteria2(line)
                "hysteria" -> hysteria1(line)
                "tuic" -> tuic(line)
                "wireguard", "wg" -> wireGuard(line)
                "socks", "socks5" -> socks(line)
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    // ---- protocols ----

    /** VLESS и производные: security = none | tls | reality; transport = tcp | ws | grpc | h2 | httpupgrade */
    private fun vless(line: String): Server {
        // user carries the UUID; host and port go straight into the outbound.
        val u = Url.split(line)
        val ob = JSONObject()
            .put("type", "vless").put("server", u.host).put("server_port", u.port)
            .put("uuid", u.user)
        val flow0 = u.q("flow")
        // Any flow starting with xtls-rprx-vision, e.g. "xtls-rprx-vision-udp443", is written as
        // plain "xtls-rprx-vision"; other flows are dropped.
        if (flow0 != null && flow0.startsWith("xtls-rprx-vision", true)) {
            ob.put("flow", "xtls-rprx-vision")
        }
        ob.put("packet_encoding", "xudp")

        // Security defaults to none, unlike trojan, which defaults to tls.
        val sec = u.q("security")?.lowercase() ?: "none"
        val net = (u.q("type") ?: "tcp").lowercase()

        // XHTTP/SplitHTTP links bypass the sing-box outbound. finish still runs first, so
        // validation and the id use the VLESS outbound built so far, and outboundJson is then
        // blanked in favour of xrayJson.
        if (net == "xhttp" || net == "splithttp") {
            // Этот транспорт отдаётся как готовый Xray-конфиг в xrayJson.
            val server = finish(u.name, u.host, u.port, label("VLESS", sec, "xhttp"), ob, null)
            server.outboundJson = ""
            server.xrayJson = xrayVless(u, sec).toString()
            return server
        }

        // tls returns null for security none, so no tls key is written in that case.
        tls(u, sec, u.host)?.let { ob.put("tls", it) }
        transport(net, u.q("host"), u.q("path"), u.q("serviceName"), u.q("headerType"))
            ?.let { ob.put("transport", it) }
        // Transports not handled by transport() still produce a Server, but with a non-null
        // unsupported message.
        return finish(u.name, u.host, u.port, label("VLESS", sec, net), ob, transportUnsupported(net))
    }

    /** Готовый Xray-конфиг outbound для VLESS. */
    private fun xrayVless(u: Url, sec: String): JSONObject {
        // encryption falls back to "none", and flow is copied verbatim here, without the
        // normalisation done for sing-box.
        val user = JSONObject().put("id", u.user).put("encryption", u.q("encryption") ?: "none")
            .apply { u.q("flow")?.let { put("flow", it) } }
        val xh = JSONObject().put("path", u.q("path") ?: "/").put("mode", u.q("mode") ?: "auto")
            .apply {
                u.q("host")?.let { put("host", it) }
                // extra must be a JSON object string; if parsing fails, runCatching drops it
                // silently.
                u.q("extra")?.let { runCatching { put("extra", JSONObject(it)) } }
            }
        val ss = JSONObject().put("network", "xhttp")
            .put("security", if (sec == "reality" || sec == "tls") sec else "none")
            .put("xhttpSettings", xh)
        // SNI order: sni, then host, then the server address. The fingerprint defaults to chrome
        // for both TLS and Reality.
        val sni = u.q("sni") ?: u.q("host") ?: u.host
        val fp = u.q("fp") ?: "chrome"
        if (sec == "reality") {
            ss.put("realitySettings", JSONObject().put("serverName", sni)
                .put("publicKey", u.q("pbk") ?: "").put("shortId", u.q("sid") ?: "").put("fingerprint", fp)
                .apply { u.q("spx")?.let { put("spiderX", it) } })
        } else if (sec == "tls") {
            ss.put("tlsSettings", JSONObject().put("serverName", sni).put("fingerprint", fp)
                .apply {
                    u.q("alpn")?.let { put("alpn", arr(it.split(","))) }
                    // allowInsecure is accepted only as "1" or "true"; any other value leaves the
                    // field out.
                    if (u.q("allowInsecure") in listOf("1", "true")) put("allowInsecure", true)
                })
        }
        // Shape is protocol/settings.vnext[0].users[0]/streamSettings, with a single server and a
        // single user.
        return JSONObject().put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(
                JSONObject().put("address", u.host).put("port", u.port)
                    .put("users", JSONArray().put(user)))))
            .put("streamSettings", ss)
    }

    private fun trojan(line: String): Server {
        val u = Url.split(line)
        val ob = JSONObject().put("type", "trojan").put("server", u.host)
            .put("server_port", u.port).put("password", u.user)
        // Trojan assumes TLS unless the link says otherwise.
        val sec = u.q("security")?.lowercase() ?: "tls"
        val net = (u.q("type") ?: "tcp").lowercase()
        tls(u, sec, u.host)?.let { ob.put("tls", it) }
        transport(net, u.q("host"), u.q("path"), u.q("serviceName"), u.q("headerType"))
            ?.let { ob.put("transport", it) }
        // Passing "none" for tls keeps "TLS" out of the label, while reality still shows as
        // "Reality".
        return finish(u.name, u.host, u.port, label("Trojan", if (sec == "tls") "none" else sec, net), ob, transportUnsupported(net))
    }

    private fun vmess(line: String): Server {
        // The fragment is dropped before decoding; the name for this form comes from the JSON "ps"
        // field instead.
        val body = line.substring(line.indexOf("://") + 3).split("#")[0]
        val json = b64(body)
        // Base64 JSON form. Anything that does not decode to text starting with '{' is handled as
        // the flat form below.
        if (json != null && json.trim().startsWith("{")) {
            val j = JSONObject(json)
            val host = j.str("add")
            val port = j.str("port").toIntOrNull() ?: 0
            val ob = JSONObject().put("type", "vmess").put("server", host)
                .put("server_port", port).put("uuid", j.str("id"))
            // An empty or missing scy becomes "auto".
            j.str("scy").let { ob.put("security", it.ifEmpty { "auto" }) }
            // A non-numeric aid becomes alter_id 0.
            ob.put("alter_id", j.str("aid").toIntOrNull() ?: 0)
            val net = j.str("net").ifEmpty { "tcp" }.lowercase()
            val sec = if (j.str("tls").lowercase() == "tls") "tls" else "none"
            if (sec == "tls") {
                // A throwaway Url carries only sni, host, alpn and fp into tls(), so the shared
                // TLS builder can be reused. Other keys never reach it.
                val fake = Url()
                if (j.str("sni") != "") fake.query["sni"] = j.str("sni")
                if (j.str("host") != "") fake.query["host"] = j.str("host")
                if (j.str("alpn") != "") fake.query["alpn"] = j.str("alpn")
                if (j.str("fp") != "") fake.query["fp"] = j.str("fp")
                ob.put("tls", tls(fake, "tls", host))
            }
            // path is passed both as path and as gRPC service name; transport uses it as the
            // service name only for grpc. The JSON "type" field is treated as the header type.
            transport(net, j.str("host"), j.str("path"), j.str("path"), j.str("type"))
                ?.let { ob.put("transport", it) }
            val name = j.str("ps")
            return finish(name, host, port, label("VMess", sec, net), ob, transportUnsupported(net))
        }
        // Не-base64 форма vmess:// — считаем за плоский вариант (как vless)
        val flat = line.substring(5)
        val server = vless("vless$flat")
        val j = JSONObject(server.outboundJson)
        j.put("type", "vmess").put("security", "auto")
        // Fields that are specific to VLESS are removed after the type is switched to vmess.
        j.remove("flow"); j.remove("packet_encoding")
        server.outboundJson = j.toString()
        // The label is built by vless, so only its protocol word is swapped.
        server.protocol = server.protocol.replace("VLESS", "VMess")
        return server
    }

    /**
     * Missing keys become "", and numbers come back as their string form, so "port": 443 and
     * "port": "443" read the same.
     */
    private fun JSONObject.str(key: String): String = opt(key)?.toString() ?: ""

    private fun shadowsocks(line: String): Server {
        var rest = line.substring(5)
        var name = ""
        val hash = rest.indexOf('#')
        if (hash >= 0) { name = dec(rest.substring(hash + 1)); rest = rest.substring(0, hash) }
        var query = ""
        val qm = rest.indexOf('?')
        if (qm >= 0) { query = rest.substring(qm + 1); rest = rest.substring(0, qm) }
        rest = rest.trimEnd('/')
        // Without '@' the whole body is taken as base64 of "method:password@host:port".
        val main = if (!rest.contains('@')) b64(rest) ?: error("ss") else rest
        val at = main.lastIndexOf('@')
        // User info is used as percent-decoded "method:password" when that contains ':'. Otherwise
        // it is base64-decoded. Example: "aes-256-gcm:pw" stays as is, while an encoded blob is
        // decoded.
        val userInfo = dec(main.substring(0, at)).let { if (!it.contains(':')) b64(main.substring(0, at)) ?: error("ss") else it }
        val colon = userInfo.indexOf(':')
        // The host part and query are rebuilt into a link so Url.split can reuse its IPv6 and port
        // handling.
        val hostPart = "ss://" + main.substring(at + 1) + if (query.isNotEmpty()) "?$query" else ""
        val u = Url.split(hostPart)
        val ob = JSONObject().put("type", "shadowsocks").put("server", u.host)
            .put("server_port", u.port).put("method", userInfo.substring(0, colon))
            .put("password", userInfo.substring(colon + 1))
        u.q("plugin")?.let { plugin ->
            val semi = plugin.indexOf(';')
            ob.put("plugin", if (semi >= 0) plugin.substring(0, semi) else plugin)
            if (semi >= 0) ob.put("plugin_opts", plugin.substring(semi + 1))
        }
        return finish(name, u.host, u.port, "Shadowsocks", ob, null)
    }

    private fun hysteria2(line: String): Server {
        val u = Url.split(line)
        // Port defaults to 443 when the link has none.
        val port = if (u.port == 0) 443 else u.port
        val ob = JSONObject().put("type", "hysteria2").put("server", u.host)
            .put("server_port", port).put("password", u.user)
        // Port-hopping ranges come from a multi-port portRaw and from mport. Example: portRaw
        // "443,20000-30000" and mport "40000-50000" give server_ports
        // ["20000:30000","40000:50000"]; single ports are filtered out.
        val ranges = "${if (u.portRaw.contains(',') || u.portRaw.contains('-')) u.portRaw else ""},${u.q("mport") ?: ""}"
            .split(',').filter { it.contains('-') }.map { it.replace('-', ':') }
        if (ranges.isNotEmpty()) ob.put("server_ports", arr(ranges))
        if (u.q("obfs") == "salamander")
            ob.put("obfs", JSONObject().put("type", "salamander").put("password", u.q("obfs-password") ?: ""))
        // Hysteria2 always gets TLS with ALPN h3; SNI falls back to the host.
        val tls = JSONObject().put("enabled", true).put("server_name", u.q("sni") ?: u.host)
            .put("alpn", arr(listOf("h3")))
        if (u.q("insecure") in listOf("1", "true")) tls.put("insecure", true)
        ob.put("tls", tls)
        return finish(u.name, u.host, port, "Hysteria2", ob, null)
    }

    /** hysteria:// (Hysteria v1): auth + downmbps + obfs-password + alpn. */
    private fun hysteria1(line: String): Server {
        val u = Url.split(line)
        val port = if (u.port == 0) 443 else u.port
        // Both "upmbps" and "up" spellings are read. Zero, negative or non-numeric values fall
        // back to 50 up and 100 down.
        val up = (u.q("upmbps") ?: u.q("up"))?.toIntOrNull() ?: 0
        val down = (u.q("downmbps") ?: u.q("down"))?.toIntOrNull() ?: 0
        val ob = JSONObject().put("type", "hysteria").put("server", u.host)
            .put("server_port", port)
            .put("up_mbps", if (up > 0) up else 50)
            .put("down_mbps", if (down > 0) down else 100)
        (u.q("auth") ?: u.user.takeIf { it.isNotEmpty() })?.let { ob.put("auth_str", it) }
        (u.q("obfsParam") ?: u.q("obfs-password"))?.let { ob.put("obfs", it) }
        // SNI order is peer, sni, host; the default ALPN is "hysteria".
        val tls = JSONObject().put("enabled", true)
            .put("server_name", u.q("peer") ?: u.q("sni") ?: u.host)
            .put("alpn", arr((u.q("alpn") ?: "hysteria").split(",")))
        if (u.q("insecure") in listOf("1", "true")) tls.put("insecure", true)
        ob.put("tls", tls)
        val proto = u.q("protocol") ?: "udp"
        // Only the udp protocol is accepted; any other value marks the server unsupported.
        val unsupported = if (proto == "udp") null
        else "Hysteria с faketcp/wechat-video не поддерживается"
        return finish(u.name, u.host, port, "Hysteria", ob, unsupported)
    }

    private fun tuic(line: String): Server {
        val u = Url.split(line)
        // user is "uuid:password". Without a colon, the whole user is the UUID and the password
        // comes from the query.
        val colon = u.user.indexOf(':')
        val ob = JSONObject().put("type", "tuic").put("server", u.host).put("server_port", u.port)
            .put("uuid", if (colon >= 0) u.user.substring(0, colon) else u.user)
            .put("password", if (colon >= 0) u.user.substring(colon + 1) else u.q("password") ?: "")
            .put("congestion_control", u.q("congestion_control") ?: "")
            .put("udp_relay_mode", u.q("udp_relay_mode") ?: "native")
        // The default ALPN is h3. Either allow_insecure or insecure set to "1" or "true" enables
        // insecure.
        val tls = JSONObject().put("enabled", true)
            .put("server_name", u.q("sni") ?: u.host)
            .put("alpn", arr((u.q("alpn") ?: "h3").split(",")))
        if (u.q("allow_insecure") in listOf("1", "true") || u.q("insecure") in listOf("1", "true"))
            tls.put("insecure", true)
        ob.put("tls", tls)
        return finish(u.name, u.host, u.port, "TUIC", ob, null)
    }

    private fun wireGuard(line: String): Server {
        // user holds the private key; each key has several accepted query spellings.
        val u = Url.split(line)
        return wireGuardServer(
            u.name, u.host, u.port, u.user,
            u.q("publickey") ?: u.q("peer_public_key") ?: u.q("public_key") ?: "",
            u.q("presharedkey") ?: u.q("pre_shared_key"),
            u.q("address") ?: u.q("ip") ?: "",
            u.q("reserved"), u.q("mtu"), null
        )
    }

    /**
     * Shared by link and .conf parsing, so both produce the same outbound layout.
     */
    fun wireGuardServer(
        name: String, host: String, port: Int, privateKey: String, publicKey: String,
        psk: String?, addresses: String, reserved: String?, mtu: String?, unsupported: String?
    ): Server {
        val addrs = addresses.split(",").map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { if (!it.contains('/')) it + (if (it.contains(':')) "/128" else "/32") else it }
        // The single peer routes all IPv4 and IPv6 traffic, with a 25-second keepalive.
        val peer = JSONObject().put("address", host).put("port", port)
            .put("public_key", publicKey).put("allowed_ips", arr(listOf("0.0.0.0/0", "::/0")))
            .put("persistent_keepalive_interval", 25)
        if (!psk.isNullOrEmpty()) peer.put("pre_shared_key", psk)
        // reserved must be exactly three integers in 0..255, e.g. "1,2,3". A non-number maps to
        // -1, which fails the range check, so the field is omitted.
        reserved?.split(",")?.map { it.trim().toIntOrNull() ?: -1 }
            ?.takeIf { it.size == 3 && it.all { b -> b in 0..255 } }
            ?.let { peer.put("reserved", JSONArray(it)) }
        // An MTU that is missing, non-numeric or not positive becomes 1408.
        val ob = JSONObject().put("type", "wireguard").put("address", arr(addrs))
            .put("private_key", privateKey).put("peers", JSONArray().put(peer))
            .put("mtu", mtu?.toIntOrNull()?.takeIf { it > 0 } ?: 1408)
        return finish(name, host, port, "WireGuard", ob, unsupported)
    }

    private fun socks(line: String): Server {
        val u = Url.split(line)
        var cred = u.user
        // Credentials without ':' are tried as base64, and the decoded text is used only if it
        // contains "user:pass".
        if (cred.isNotEmpty() && !cred.contains(':')) b64(cred)?.takeIf { it.contains(':') }?.let { cred = it }
        val ob = JSONObject().put("type", "socks").put("server", u.host)
            .put("server_port", u.port).put("version", "5")
        // Username and password are written only when a ':' is present; the password may contain
        // further colons.
        if (cred.contains(':')) {
            val c = cred.indexOf(':')
            ob.put("username", cred.substring(0, c)).put("password", cred.substring(c + 1))
        }
        return finish(u.name, u.host, u.port, "SOCKS5", ob, null)
    }

    /** AnyTLS: TLS + password. */
    private fun anyTls(line: String): Server {
        val u = Url.split(line)
        // SNI falls back to the host; uTLS is added only when fp is given.
        val tls = JSONObject().put("enabled", true).put("server_name", u.q("sni") ?: u.host)
        if (u.q("insecure") in listOf("1", "true")) tls.put("insecure", true)
        u.q("fp")?.let {
            tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", it))
        }
        val ob = JSONObject().put("type", "anytls").put("server", u.host)
            .put("server_port", u.port).put("password", u.user).put("tls", tls)
        return finish(u.name, u.host, u.port, "AnyTLS", ob, null)
    }

    /**
     * Reads an INI-style WireGuard config and returns null if the interface PrivateKey or the peer
     * PublicKey or Endpoint is missing. Exceptions from finish are not caught here.
     */
    fun parseWireGuardConf(text: String, name: String): Server? {
        val interfaceMap = HashMap<String, String>()
        val peerMap = HashMap<String, String>()
        var section = ""
        for (line0 in text.lines()) {
            val line = line0.trim()
            if (line.startsWith("#") || line.isEmpty()) continue
            // Section names are lowercased, so [Interface] and [interface] match. Unknown sections
            // are ignored.
            if (line.startsWith("[")) { section = line.trim('[', ']').lowercase(); continue }
            val eq = line.indexOf('=')
            if (eq < 0) continue
            // Keys are lowercased; the value keeps everything after the first '=', so base64
            // padding such as "abc=" survives.
            val key = line.substring(0, eq).trim().lowercase()
            val value = line.substring(eq + 1).trim()
            // Interface keys keep their last value, while putIfAbsent keeps the first value of
            // each peer key across all peer sections.
            when (section) {
                "interface" -> interfaceMap[key] = value
                "peer" -> peerMap.putIfAbsent(key, value)
            }
        }
        val pk = interfaceMap["privatekey"] ?: return null
        val pub = peerMap["publickey"] ?: return null
        val ep = peerMap["endpoint"] ?: return null
        // The port follows the last ':': "[2001:db8::1]:51820" gives host "2001:db8::1" and port
        // 51820.
        val colon = ep.lastIndexOf(':')
        // Any of these interface keys produces a Server marked AmneziaWG and unsupported.
        val hasExtraKeys = listOf("jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4").any { interfaceMap.containsKey(it) }
        return wireGuardServer(
            name, ep.substring(0, colon).trim('[', ']'), ep.substring(colon + 1).toIntOrNull() ?: 0,
            pk, pub, peerMap["presharedkey"], interfaceMap["address"] ?: "",
            null, interfaceMap["mtu"], if (hasExtraKeys) "AmneziaWG не поддерживается" else null
        ).also {
            if (hasExtraKeys) it.protocol = "AmneziaWG"
        }
    }

    // ---- shared builders ----

    private fun tls(u: Url, sec: String, host: String): JSONObject? {
        // Returns null for any security other than tls, reality or xtls, which leaves the outbound
        // without TLS.
        if (sec !in listOf("tls", "reality", "xtls")) return null
        val tls = JSONObject().put("enabled", true)
        // SNI order is sni, peer, host, then the server address. Only the first comma-separated
        // entry is used.
        tls.put("server_name", (u.q("sni") ?: u.q("peer") ?: u.q("host") ?: host).split(",")[0])
        if (u.q("allowInsecure") in listOf("1", "true") || u.q("insecure") in listOf("1", "true"))
            tls.put("insecure", true)
        // ALPN entries are trimmed, and empty entries are dropped.
        u.q("alpn")?.let { tls.put("alpn", arr(it.split(",").map { a -> a.trim() }.filter { a -> a.isNotEmpty() })) }
        // Reality always gets a uTLS fingerprint, chrome when fp is absent; plain TLS gets one
        // only if fp is given.
        val fp = u.q("fp") ?: if (sec == "reality") "chrome" else null
        fp?.let { tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", it)) }
        if (sec == "reality")
            tls.put("reality", JSONObject().put("enabled", true)
                .put("public_key", u.q("pbk") ?: "").put("short_id", u.q("sid") ?: ""))
        return tls
    }

    private fun transport(net: String, host0: String?, path0: String?, service: String?, headerType: String?): JSONObject? {
        // Blank host or path values are treated as absent.
        val host = host0?.takeIf { it.isNotBlank() }
        val path = path0?.takeIf { it.isNotBlank() }
        return when (net) {
            "ws" -> JSONObject().put("type", "ws").apply {
                val p = path ?: "/"
                // early-data из пути выносится в max_early_data и вычищается из path
                val ed = Regex("[?&]ed=(\\d+)")
                    .find(p)
                if (ed != null) {
                    put("max_early_data", ed.groupValues[1].toInt())
                    put("early_data_header_name", "Sec-WebSocket-Protocol")
                    val cleaned = p.replace(Regex("[?&]ed=\\d+"), "")
                    put("path", cleaned.ifEmpty { "/" })
                } else {
                    put("path", p)
                }
                host?.let { put("headers", JSONObject().put("Host", it)) }
            }
            "grpc" -> JSONObject().put("type", "grpc").run {
                // service_name prefers serviceName and falls back to the path, then to "".
                if (!service.isNullOrBlank()) put("service_name", service) else put("service_name", path ?: "")
            }
            "tcp", "raw" -> if (headerType == "http") httpTransport(host, path) else null
            "h2", "http" -> httpTransport(host, path)
            "httpupgrade" -> JSONObject().put("type", "httpupgrade").put("path", path ?: "/")
                .apply { host?.let { put("host", it) } }
            else -> null
        }
    }

    private fun httpTransport(host: String?, path: String?): JSONObject =
        JSONObject().put("type", "http")
            .apply { host?.let { put("host", arr(it.split(",").map { h -> h.trim() })) } }
            .apply { path?.let { put("path", it) } }

    /**
     * This list must stay in step with the cases handled in transport(); a net that transport()
     * returns null for and that is not listed here gets a "not supported" message.
     */
    private fun transportUnsupported(net: String): String? = when (net) {
        "tcp", "raw", "ws", "grpc", "http", "h2", "httpupgrade" -> null
        "xhttp", "splithttp" -> "XHTTP поддерживается только для VLESS"
        else -> "Транспорт $net не поддерживается"
    }

    /**
     * Example: VLESS with reality over grpc gives "VLESS · Reality · gRPC", and tls over ws gives
     * "VLESS · WS · TLS".
     */
    private fun label(proto: String, sec: String, net: String): String {
        val parts = mutableListOf(proto)
        if (sec == "reality") parts.add("Reality")
        if (net !in listOf("tcp", "raw")) parts.add(
            when (net) {
                "httpupgrade" -> "HTTPUpgrade"
                "ws" -> "WS"
                "grpc" -> "gRPC"
                "xhttp" -> "XHTTP"
                else -> net.uppercase()
            }
        )
        if (sec == "tls") parts.add("TLS")
        return parts.joinToString(" · ")
    }

    private fun finish(name0: String, host: String, port: Int, label: String, ob: JSONObject, unsupported: String?): Server {
        // Throws for a blank host or a port outside 1..65535; parse turns this into null.
        if (host.isBlank() || port !in 1..65535) throw IllegalArgumentException("нет адреса или порта")
        // An unnamed server is named "host:port".
        val name = if (name0.isBlank()) "$host:$port" else name0.trim()
        return Server(
            id = hash(ob.getString("type") + "|" + host + "|" + port + "|" + name),
            tag = name, name = name, protocol = label, host = host, port = port,
            country = Countries.detect(name),
            outboundJson = ob.toString(),
            unsupported = unsupported
        )
    }

    fun hash(s: String): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
        // Hex-encodes the SHA-1 digest and keeps the first 10 characters, which is 40 bits.
        return bytes.joinToString("") { "%02x".format(it) }.substring(0, 10)
    }

    fun arr(items: Iterable<String>): JSONArray = JSONArray().also { a -> items.forEach { a.put(it) } }

    private fun dec(s: String): String =
        runCatching { URLDecoder.decode(s.replace("+", "%2B"), "UTF-8") }.getOrDefault(s)

    fun b64(input: String): String? {
        // Whitespace is stripped, and URL-safe '-' and '_' are mapped to the standard base64
        // alphabet.
        val s = input.trim().replace("\r", "").replace("\n", "").replace(" ", "")
            .replace('-', '+').replace('_', '/')
        if (s.isEmpty()) return null
        // Pads to a multiple of 4: length 6 gets "==", and length 8 gets nothing.
        val padded = s.padEnd(s.length + (4 - s.length % 4) % 4, '=')
        return try {
            String(Base64.decode(padded, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            // Invalid base64 gives null rather than an exception, so callers can fall back to
            // other forms.
            null
        }
    }
}
