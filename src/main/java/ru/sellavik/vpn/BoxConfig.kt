/*
 * Builds the sing-box JSON config for one node: a tun inbound that leaves the bypass packages out,
 * the node's proxy outbound, a direct outbound, and a route that sends private addresses direct
 * and the rest through the proxy.
 */
package ru.sellavik.vpn

import org.json.JSONArray
import org.json.JSONObject

object BoxConfig {
    fun build(node: Node, bypassList: List<String>): String {
        val tun = JSONObject()
            .put("type", "tun").put("tag", "tun-in")
            .put("address", JSONArray(listOf("172.19.0.1/30", "fdfe:dcba:9876::1/126")))
            .put("mtu", 9000).put("auto_route", true).put("strict_route", true).put("stack", "system")
        if (bypassList.isNotEmpty()) tun.put("exclude_package", JSONArray(bypassList))
        val route = JSONObject()
            .put("auto_detect_interface", true)
            .put("rules", JSONArray().put(JSONObject().put("ip_is_private", true).put("outbound", "direct")))
            .put("final", "proxy")
        return JSONObject()
            .put("log", JSONObject().put("level", "info"))
            .put("inbounds", JSONArray().put(tun))
            .put("outbounds", JSONArray().put(outbound(node)).put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", route)
            .toString()
    }

    private fun outbound(n: Node): JSONObject {
        val out = JSONObject().put("tag", "proxy").put("server", n.host).put("server_port", n.port)
        val tls = JSONObject().put("enabled", true).put("insecure", n.insecure)
        if (n.sni.isNotEmpty()) tls.put("server_name", n.sni)
        if (n.kind == "hysteria2") {
            out.put("type", "hysteria2").put("password", n.password ?: "").put("tls", tls)
            if (!n.obfs.isNullOrEmpty()) out.put("obfs", JSONObject().put("type", n.obfs).put("password", n.obfsPw ?: ""))
            return out
        }
        out.put("type", "vless").put("uuid", n.uuid)
        if (!n.flow.isNullOrEmpty()) out.put("flow", n.flow)
        if (n.security == "reality") {
            tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", "chrome"))
                .put("reality", JSONObject().put("enabled", true).put("public_key", n.pbk ?: "").put("short_id", n.sid ?: ""))
        }
        if (n.security == "tls" || n.security == "reality") out.put("tls", tls)
        if (n.network == "ws" || n.network == "httpupgrade") {
            val t = JSONObject().put("type", n.network).put("path", n.wsPath ?: "/")
            if (!n.wsHost.isNullOrEmpty()) {
                if (n.network == "ws") t.put("headers", JSONObject().put("Host", n.wsHost)) else t.put("host", n.wsHost)
            }
            out.put("transport", t)
        }
        return out
    }
}
