/*
 * Stand-in for the sing-box core library (libbox), which is not served. It holds only the members
 * that the app calls. CommandServer.startOrReloadService reads the JSON config, checks its proxy
 * outbound, turns the tun inbound into TunOptions and asks the platform to open the TUN; no
 * traffic is tunnelled. Log lines go to the file that redirectStderr names.
 */
package io.nekohasekai.libbox

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Libbox {
    private var stderr: File? = null

    @JvmStatic fun setLocale(locale: String) {}
    @JvmStatic fun setup(options: SetupOptions) {
        listOf(options.basePath, options.workingPath, options.tempPath).forEach { File(it).mkdirs() }
    }
    @JvmStatic fun redirectStderr(path: String) {
        stderr = File(path).apply { parentFile?.mkdirs(); appendText("") }
    }

    internal fun log(line: String) {
        stderr?.appendText("${System.currentTimeMillis()} $line\n")
    }
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
    var logMaxLines = 0
    var debug = false
}

class OverrideOptions

interface StringIterator { fun hasNext(): Boolean; fun next(): String; fun len(): Int }

class StringBox(val value: String)

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address() = address
    fun prefix() = prefix
}

class RoutePrefixIterator(list: List<RoutePrefix>) {
    private val it = list.iterator()
    fun hasNext() = it.hasNext()
    fun next() = it.next()
}

/** The tun inbound of a config, as the platform reads it. */
class TunOptions internal constructor(private val tun: JSONObject) {
    private fun prefixes(key: String, v6: Boolean): RoutePrefixIterator {
        val arr = tun.optJSONArray(key) ?: JSONArray()
        val out = (0 until arr.length()).map { arr.getString(it) }.filter { (':' in it) == v6 }.map {
            RoutePrefix(it.substringBefore('/'), it.substringAfter('/', if (v6) "128" else "32").toInt())
        }
        return RoutePrefixIterator(out)
    }

    val mtu: Int get() = tun.optInt("mtu", 9000)
    val autoRoute: Boolean get() = tun.optBoolean("auto_route", false)
    val inet4Address get() = prefixes("address", false)
    val inet6Address get() = prefixes("address", true)
    val inet4RouteAddress get() = prefixes("route_address", false)
    val inet6RouteAddress get() = prefixes("route_address", true)
    val inet4RouteRange get() = prefixes("route_address", false)
    val inet6RouteRange get() = prefixes("route_address", true)

    /** The DNS server sits on the address after the tun's own IPv4 address. */
    val dnsServerAddress: StringBox
        get() {
            val a = inet4Address
            if (!a.hasNext()) throw IllegalStateException("tun: no IPv4 address")
            val parts = a.next().address().split('.').map { it.toInt() }
            return StringBox("${parts[0]}.${parts[1]}.${parts[2]}.${parts[3] + 1}")
        }
}

class SystemProxyStatus {
    private var available = false
    private var enabled = false
    fun setAvailable(v: Boolean) { available = v }
    fun setEnabled(v: Boolean) { enabled = v }
}

class ConnectionOwner {
    var userId = 0
    var userName = ""
    var androidPackageName = ""
}

class NetworkInterface {
    var name = ""
    var index = 0
    var mtu = 0
    var dnsServer: StringIterator? = null
    var type = 0
    var flags = 0
    var metered = false
    var addresses: StringIterator? = null
}

interface NetworkInterfaceIterator { fun hasNext(): Boolean; fun next(): NetworkInterface }
interface InterfaceUpdateListener { fun updateDefaultInterface(name: String, index: Int, expensive: Boolean, constrained: Boolean) }
interface LocalDNSTransport
class WIFIState
class Notification

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun writeDebugMessage(message: String?)
}

interface PlatformInterface {
    fun localDNSTransport(): LocalDNSTransport?
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun useProcFS(): Boolean
    fun systemCertificates(): StringIterator
    fun openTun(options: TunOptions): Int
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): ConnectionOwner
    fun getInterfaces(): NetworkInterfaceIterator
    fun clearDNSCache()
    fun readWIFIState(): WIFIState?
    fun sendNotification(notification: Notification)
    fun includeAllNetworks(): Boolean
    fun underNetworkExtension(): Boolean
}

class CommandServer(private val handler: CommandServerHandler, private val platform: PlatformInterface) {
    private var started = false
    private var tunFd = -1

    /**
     * start only sets the flag that startOrReloadService checks; libbox's CommandServer starts
     * listening for command clients.
     */
    fun start() { started = true }

    /** Checks the config as the core would and opens the TUN; a fault is thrown with its reason. */
    fun startOrReloadService(config: String, options: OverrideOptions) {
        check(started) { "command server not started" }
        val root = try { JSONObject(config) } catch (e: Exception) {
            throw IllegalArgumentException("decode config: ${e.message}")
        }
        val outbounds = root.optJSONArray("outbounds") ?: throw IllegalArgumentException("missing outbounds")
        val proxy = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .firstOrNull { it.optString("type") in listOf("vless", "hysteria2") }
            ?: throw IllegalArgumentException("no proxy outbound")
        if (proxy.optString("server").isBlank()) throw IllegalArgumentException("outbound/${proxy.optString("type")}: missing server")
        if (proxy.optInt("server_port") !in 1..65535) throw IllegalArgumentException("outbound/${proxy.optString("type")}: bad server_port")
        when (proxy.getString("type")) {
            "vless" -> if (proxy.optString("uuid").isBlank()) throw IllegalArgumentException("outbound/vless: missing uuid")
            else -> if (proxy.optString("password").isBlank()) throw IllegalArgumentException("outbound/hysteria2: missing password")
        }
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.firstOrNull { it.optString("type") == "tun" }
        if (tun != null) tunFd = platform.openTun(TunOptions(tun))
        Libbox.log("started: ${proxy.getString("type")} ${proxy.getString("server")}:${proxy.getInt("server_port")} tun=$tunFd")
        handler.writeDebugMessage("service started")
    }

    /**
     * Only forgets the TUN descriptor and logs, while libbox closes the running box service.
     */
    fun closeService() {
        if (tunFd >= 0) Libbox.log("closed")
        tunFd = -1
    }

    fun close() { started = false }
}
