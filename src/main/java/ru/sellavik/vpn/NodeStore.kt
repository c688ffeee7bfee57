/*
 * The server list: fetched from the panel's subscription (share links, plain or base64), kept in
 * the app's preferences together with the chosen node's label.
 */
package ru.sellavik.vpn

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object NodeStore {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("nodes", Context.MODE_PRIVATE)

    fun load(ctx: Context): List<Node> {
        val arr = JSONArray(prefs(ctx).getString("list", "[]"))
        return (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }

    fun save(ctx: Context, nodes: List<Node>) {
        prefs(ctx).edit().putString("list", JSONArray(nodes.map { toJson(it) }).toString()).apply()
    }

    fun selectedLabel(ctx: Context): String = prefs(ctx).getString("selected", "")!!

    fun setSelectedLabel(ctx: Context, label: String) {
        prefs(ctx).edit().putString("selected", label).apply()
    }

    /** Downloads and parses the subscription; throws when the panel gives no usable node. */
    suspend fun fetch(): List<Node> = withContext(Dispatchers.IO) {
        val c = URL(Panel.subscription).openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 8000
        try {
            if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
            parse(c.inputStream.bufferedReader().readText()).ifEmpty { throw IOException("no nodes") }
        } finally {
            c.disconnect()
        }
    }

    /** One share link a line; a body without links is taken as base64. Bad links are skipped. */
    fun parse(body: String): List<Node> {
        val text = if ("://" in body) body else try {
            String(Base64.getMimeDecoder().decode(body.trim().replace('-', '+').replace('_', '/')))
        } catch (_: IllegalArgumentException) { "" }
        return text.lines().map { it.trim() }.filter { it.isNotEmpty() }.mapNotNull { runCatching { parseLink(it) }.getOrNull() }
    }

    private fun parseLink(link: String): Node? {
        val u = URI(link)
        val q = (u.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val host = u.host?.removePrefix("[")?.removeSuffix("]") ?: return null
        if (u.port !in 1..65535) return null
        val user = URLDecoder.decode(u.rawUserInfo ?: return null, "UTF-8")
        val label = u.rawFragment?.let { URLDecoder.decode(it, "UTF-8") } ?: host
        val insecure = q["insecure"] == "1" || q["allowInsecure"] == "1"
        return when (u.scheme) {
            "vless" -> Node(
                label, host, u.port, user, q["type"] ?: "tcp", q["security"] ?: "none", q["sni"] ?: "",
                q["pbk"], q["sid"], q["flow"], q["path"], q["host"], insecure,
            )
            "hysteria2" -> Node(
                label, host, u.port, "", "udp", "tls", q["sni"] ?: "", null, null, null, null, null, insecure,
                kind = "hysteria2", password = user, obfs = q["obfs"], obfsPw = q["obfs-password"],
            )
            else -> null
        }
    }

    private fun toJson(n: Node) = JSONObject()
        .put("label", n.label).put("host", n.host).put("port", n.port).put("uuid", n.uuid)
        .put("network", n.network).put("security", n.security).put("sni", n.sni)
        .putOpt("pbk", n.pbk).putOpt("sid", n.sid).putOpt("flow", n.flow).putOpt("wsPath", n.wsPath)
        .putOpt("wsHost", n.wsHost).put("insecure", n.insecure).put("kind", n.kind)
        .putOpt("password", n.password).putOpt("obfs", n.obfs).putOpt("obfsPw", n.obfsPw)

    private fun fromJson(o: JSONObject): Node {
        fun opt(k: String) = if (o.has(k)) o.getString(k) else null
        return Node(
            o.getString("label"), o.getString("host"), o.getInt("port"), o.getString("uuid"),
            o.getString("network"), o.getString("security"), o.getString("sni"), opt("pbk"), opt("sid"),
            opt("flow"), opt("wsPath"), opt("wsHost"), o.getBoolean("insecure"), o.getString("kind"),
            opt("password"), opt("obfs"), opt("obfsPw"),
        )
    }
}
