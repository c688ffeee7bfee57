/*
 * What a node row shows, and the TCP connect time that the ping column and the check report.
 */
package ru.sellavik.vpn

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun nodeTitle(label: String): String = L.t(label.ifBlank { "Сервер" })

fun nodeSubtitle(node: Node): String = L.t(
    when {
        node.kind == "hysteria2" -> "Hysteria2 · UDP, с обфускацией"
        node.network == "ws" -> "WebSocket · запасной, если Reality режут"
        node.network == "httpupgrade" -> "HTTPUpgrade · выглядит как обычный HTTP"
        node.security == "reality" -> "Reality · основной, быстрее"
        else -> "VLESS · " + node.security.uppercase()
    }
)

/** Milliseconds to open a TCP connection to the node, or null when nothing answers. */
suspend fun pingNode(node: Node): Int? = withContext(Dispatchers.IO) {
    try {
        Socket().use { s ->
            val start = System.nanoTime()
            s.connect(InetSocketAddress(node.host, node.port), 3000)
            ((System.nanoTime() - start) / 1_000_000).toInt()
        }
    } catch (_: Exception) {
        null
    }
}
