/*
 * Stand-in for the VPN panel (subscription, update manifest, APK, device registration, address
 * check), which is a server that cannot be had here. It serves the files of a folder that a run
 * gives it: GET /s/SUBSCRIPTION_TOKEN reads <dir>/s/SUBSCRIPTION_TOKEN, /update.json reads
 * <dir>/update.json, and so on. GET /api/ip answers the caller's address and POST
 * /api/vpn/register accepts a device registration. Point the app at it with -Drelay.panel=<url>.
 */
package panel

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class PanelServer(private val dir: File) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val path = ex.requestURI.path
            val (code, body) = when {
                path == "/api/ip" -> 200 to ex.remoteAddress.address.hostAddress.toByteArray()
                path == "/api/vpn/register" && ex.requestMethod == "POST" -> 200 to "{}".toByteArray()
                else -> {
                    val f = File(dir, path.trimStart('/')).canonicalFile
                    if (f.isFile && f.path.startsWith(dir.canonicalPath)) 200 to f.readBytes() else 404 to ByteArray(0)
                }
            }
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        http.start()
    }

    /** Puts a file that the panel then serves under /path. */
    fun put(path: String, data: ByteArray) = File(dir, path).apply { parentFile.mkdirs() }.writeBytes(data)

    override fun close() = http.stop(0)
}
