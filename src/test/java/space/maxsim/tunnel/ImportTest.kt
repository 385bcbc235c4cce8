package space.maxsim.tunnel

import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.maxsim.tunnel.core.Countries
import space.maxsim.tunnel.core.LinkParser
import space.maxsim.tunnel.core.Server
import space.maxsim.tunnel.core.Subscriptions

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    private fun parse(link: String) = LinkParser.parse(link)!!
    private fun ob(s: Server) = JSONObject(s.outboundJson)
    private fun JSONObject.at(path: String): Any = path.split('.').fold(this as Any) { o, k ->
        if (o is JSONObject) o.get(k) else (o as org.json.JSONArray).get(k.toInt())
    }
    private fun check(s: Server, vararg fields: Pair<String, Any>) =
        fields.forEach { (path, value) -> assertEquals(path, value.toString(), ob(s).at(path).toString()) }

    @Test
    fun vlessAndTrojanGiveSingBoxOutbounds() {
        val reality = parse("vless://uuid-1@de.example.com:443?security=reality&sni=sni.com&fp=firefox&pbk=PBK&sid=ab" +
            "&flow=xtls-rprx-vision&type=grpc&serviceName=svc#%F0%9F%87%A9%F0%9F%87%AA%20Berlin")
        check(reality, "type" to "vless", "server" to "de.example.com", "server_port" to 443, "uuid" to "uuid-1",
            "flow" to "xtls-rprx-vision", "packet_encoding" to "xudp", "tls.server_name" to "sni.com",
            "tls.utls.fingerprint" to "firefox", "tls.reality.public_key" to "PBK", "tls.reality.short_id" to "ab",
            "transport.type" to "grpc", "transport.service_name" to "svc")
        assertEquals(listOf("\uD83C\uDDE9\uD83C\uDDEA Berlin", "\uD83C\uDDE9\uD83C\uDDEA Berlin", "VLESS · Reality · gRPC", "DE"),
            listOf(reality.tag, reality.name, reality.protocol, reality.country))

        val ws = parse("vless://u@h.com:8443?security=tls&type=ws&path=%2Fws%3Fed%3D2048&host=cdn.com&alpn=h2,http/1.1#a+b")
        check(ws, "transport.type" to "ws", "transport.path" to "/ws", "transport.max_early_data" to 2048,
            "transport.headers.Host" to "cdn.com", "tls.server_name" to "cdn.com", "tls.alpn.1" to "http/1.1")
        assertEquals("VLESS · WS · TLS" to "a+b", ws.protocol to ws.name)

        val trojan = parse("trojan://pass@t.com:443?sni=s.com&type=ws&path=/t#Trojan")
        check(trojan, "type" to "trojan", "password" to "pass", "tls.server_name" to "s.com", "transport.path" to "/t")
        assertEquals("Trojan · WS", trojan.protocol)
    }

    @Test
    fun vmessInBothForms() {
        val json = """{"v":"2","ps":"Amsterdam","add":"v.com","port":"443","id":"uuid","aid":"0","scy":"aes-128-gcm",
            "net":"ws","path":"/p","host":"h.com","tls":"tls","sni":"s.com","fp":"chrome"}"""
        val v = parse("vmess://" + b64(json))
        check(v, "type" to "vmess", "server" to "v.com", "uuid" to "uuid", "security" to "aes-128-gcm", "alter_id" to 0,
            "tls.server_name" to "s.com", "tls.utls.fingerprint" to "chrome", "transport.path" to "/p")
        assertEquals(listOf("Amsterdam", "VMess · WS · TLS", "NL"), listOf(v.name, v.protocol, v.country))

        val flat = parse("vmess://uuid@v.com:443?type=tcp#flat")
        check(flat, "type" to "vmess", "uuid" to "uuid", "security" to "auto")
        assertEquals(false, ob(flat).has("flow") || ob(flat).has("packet_encoding"))
        assertEquals("VMess", flat.protocol)
    }

    @Test
    fun shadowsocksInBothFormsWithPlugin() {
        val sip = parse("ss://" + b64("aes-256-gcm:pw") + "@s.com:8388/?plugin=obfs-local%3Bobfs%3Dhttp#SS")
        check(sip, "type" to "shadowsocks", "server" to "s.com", "server_port" to 8388, "method" to "aes-256-gcm",
            "password" to "pw", "plugin" to "obfs-local", "plugin_opts" to "obfs=http")
        val old = parse("ss://" + b64("chacha20-ietf-poly1305:p@ss@o.com:8389") + "#Old")
        check(old, "server" to "o.com", "server_port" to 8389, "method" to "chacha20-ietf-poly1305", "password" to "p@ss")
        assertEquals("Shadowsocks", old.protocol)
    }

    @Test
    fun hysteriaTuicWireGuardSocksAnyTls() {
        val hy2 = parse("hy2://pw@h.com:443,20000-30000/?obfs=salamander&obfs-password=op&sni=s.com&mport=40000-41000#Hy")
        check(hy2, "type" to "hysteria2", "server_port" to 443, "server_ports" to """["20000:30000","40000:41000"]""",
            "obfs.type" to "salamander", "obfs.password" to "op", "tls.server_name" to "s.com", "tls.alpn" to """["h3"]""")
        check(parse("hysteria2://pw@h.com"), "server_port" to 443)

        val hy = parse("hysteria://h.com:443?auth=a&upmbps=10&downmbps=20&obfsParam=o&peer=p.com#H1")
        check(hy, "type" to "hysteria", "up_mbps" to 10, "down_mbps" to 20, "auth_str" to "a", "obfs" to "o",
            "tls.server_name" to "p.com")
        assertEquals("Hysteria с faketcp/wechat-video не поддерживается",
            parse("hysteria://h.com:443?protocol=faketcp").unsupported)

        check(parse("tuic://uuid:pw@t.com:443?congestion_control=bbr&sni=s.com#T"), "uuid" to "uuid", "password" to "pw",
            "congestion_control" to "bbr", "tls.server_name" to "s.com", "tls.alpn" to """["h3"]""")

        val wg = parse("wg://PRIV@w.com:51820?publickey=PUB&pre_shared_key=PSK&ip=10.0.0.2&mtu=1280&reserved=1,2,3#W")
        check(wg, "type" to "wireguard", "private_key" to "PRIV", "address" to """["10.0.0.2\/32"]""", "mtu" to 1280,
            "peers.0.public_key" to "PUB", "peers.0.pre_shared_key" to "PSK", "peers.0.reserved" to "[1,2,3]",
            "peers.0.address" to "w.com", "peers.0.port" to 51820)

        check(parse("socks5://" + b64("user:pass") + "@127.0.0.1:1080#S"), "type" to "socks", "username" to "user",
            "password" to "pass", "version" to "5")
        check(parse("anytls://pw@a.com:443?sni=s.com&fp=chrome#A"), "type" to "anytls", "password" to "pw",
            "tls.server_name" to "s.com", "tls.utls.fingerprint" to "chrome")
    }

    @Test
    fun xhttpGoesToXrayAndOtherTransportsGetReasons() {
        val x = parse("vless://uuid@x.com:443?type=xhttp&security=reality&pbk=K&sid=1&spx=%2F&sni=s.com&path=/x&fp=qq#X")
        assertEquals("" to "VLESS · Reality · XHTTP", x.outboundJson to x.protocol)
        val xray = JSONObject(x.xrayJson!!)
        assertEquals("uuid", xray.at("settings.vnext.0.users.0.id"))
        assertEquals(listOf("xhttp", "s.com", "K", "1", "/", "qq", "/x"), listOf("network", "realitySettings.serverName",
            "realitySettings.publicKey", "realitySettings.shortId", "realitySettings.spiderX", "realitySettings.fingerprint",
            "xhttpSettings.path").map { xray.getJSONObject("streamSettings").at(it) })

        assertEquals("Транспорт kcp не поддерживается", parse("vless://u@h.com:443?type=kcp").unsupported)
        assertEquals("XHTTP поддерживается только для VLESS", parse("trojan://p@h.com:443?type=xhttp").unsupported)
        listOf("hello", "# vless://u@h.com:443", "vless://uuid@h.com", "unknown://x@h.com:1", "vmess://!!!")
            .forEach { assertNull(it, LinkParser.parse(it)) }
    }

    @Test
    fun wireGuardConfAndAmneziaWg() {
        val conf = "[Interface]\nPrivateKey = PRIV\nAddress = 10.0.0.2/32, fd00::2\nMTU = 1380\n" +
            "[Peer]\nPublicKey = PUB\nPresharedKey = PSK\nEndpoint = [2001:db8::1]:51820\n"
        val wg = LinkParser.parseWireGuardConf(conf, "WG")!!
        check(wg, "private_key" to "PRIV", "address" to """["10.0.0.2\/32","fd00::2\/128"]""", "mtu" to 1380,
            "peers.0.address" to "2001:db8::1", "peers.0.port" to 51820, "peers.0.pre_shared_key" to "PSK")
        assertEquals(listOf<Any?>("WireGuard", null), listOf(wg.protocol, wg.unsupported))
        val awg = LinkParser.parseWireGuardConf(conf.replace("MTU", "Jc = 4\nMTU"), "AWG")!!
        assertEquals("AmneziaWG" to "AmneziaWG не поддерживается", awg.protocol to awg.unsupported)
        assertNull(LinkParser.parseWireGuardConf("[Interface]\nPrivateKey = P\n", "x"))
    }

    @Test
    fun subscriptionBodiesInEveryFormat() {
        val links = "trojan://p@a.com:443#Same\n\nss://${b64("aes-128-gcm:pw")}@b.com:1#Same\nnot a link"
        val tags = listOf("Same", "Same-2")
        assertEquals(tags, Subscriptions.parseBody(links).map { it.tag })
        assertEquals(tags, Subscriptions.parseBody(b64(links)).map { it.tag })

        val singBox = Subscriptions.parseBody("""{"outbounds":[
            {"type":"vless","tag":"R","server":"r.com","server_port":443,"tls":{"reality":{}}},
            {"type":"selector","tag":"proxy","outbounds":["R"]},
            {"type":"socks","tag":"chain","server":"c.com","server_port":1,"detour":"R"}],
          "endpoints":[{"type":"wireguard","tag":"W","peers":[{"address":"w.com","port":51820}]}]}""")
        assertEquals(listOf("R", "VLESS · Reality", "r.com", "W", "WireGuard", "w.com:51820"), singBox.flatMap {
            listOf(it.tag, it.protocol, if (it.port == 443) it.host else "${it.host}:${it.port}")
        })
        assertEquals(false, JSONObject(singBox[0].outboundJson).has("tag"))

        val xray = """{"remarks":"X","outbounds":[{"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"x.com",
            "port":443}]},"streamSettings":{"network":"grpc","security":"tls","sockopt":{"dialerProxy":"d"}}},
            {"protocol":"freedom"}]}"""
        val one = Subscriptions.parseBody(xray).single()
        assertEquals(listOf("X", "VLESS · gRPC · TLS", "x.com", "443"), listOf(one.tag, one.protocol, one.host, "${one.port}"))
        assertEquals(false, one.xrayJson!!.contains("dialerProxy") || one.xrayJson!!.contains("\"tag\""))
        assertEquals(listOf("X", "X-2"), Subscriptions.parseBody("[$xray, $xray]").map { it.tag })
        val wgX = Subscriptions.parseBody("""{"outbounds":[{"protocol":"wireguard","settings":{"peers":[
            {"endpoint":"[2001:db8::1]:51820","publicKey":"P"}]}}]}""").single()
        assertEquals(listOf<Any>("2001:db8::1", 51820, "2001:db8::1:51820"), listOf(wgX.host, wgX.port, wgX.name))

        val conf = "[Interface]\nPrivateKey = K\n[Peer]\nPublicKey = P\nEndpoint = w.com:51820"
        assertEquals("WireGuard", Subscriptions.parseBody(conf).single().protocol)
    }

    @Test
    fun countryFromName() {
        assertEquals(listOf("DE", "NL", "FI", "GB", "GB", ""), listOf("\uD83C\uDDE9\uD83C\uDDEA 1", "AMSTERDAM-1",
            "srv-fi_02", "uk 3", "Лондон", "server 7").map { Countries.detect(it) })
        assertEquals("Нидерланды", Countries.get("nl")?.name)
        assertNull(Countries.get("UK"))
    }
}
