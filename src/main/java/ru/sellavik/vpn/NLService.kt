/*
 * Runs an Android VPN service that hands a libbox config to a CommandServer and also serves as the
 * platform layer libbox calls back into for the TUN device, socket protection, default-network
 * tracking, connection owners and interface listing. onStartCommand dispatches on the intent: the
 * stop action tears everything down, the next action picks the following stored node and restarts
 * the service with its config, and otherwise a config extra starts the core on a worker thread.
 * stopVpn and onDestroy both close the server, the network callback and the TUN descriptor. Status
 * changes go through notifyState, which sets the static running flag and calls the optional
 * listener, while the main-thread Handler runs stop requests and status updates posted from worker
 * or core threads.
 */
package ru.sellavik.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.URL
import java.net.UnknownHostException

import kotlin.concurrent.thread

import org.json.JSONObject

/** VPN-сервис на libbox. */
class NLService : VpnService(), CommandServerHandler, PlatformInterface {

    /**
     * Assigned on the main thread as a start begins and cleared by stopVpn, so onStartCommand reads
     * a non-null value as "already running or starting", and the start thread tells from it
     * whether a stop ran meanwhile.
     */
    private var server: CommandServer? = null
    /**
     * Set together with ifaceListener by startDefaultInterfaceMonitor and cleared together by
     * stopNetworkMonitor, so a single network callback is registered at a time.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * While this is null, updateDefaultInterface returns without reporting anything to the core.
     */
    private var ifaceListener: InterfaceUpdateListener? = null
    /**
     * TUN descriptor returned by establish in openTun, kept so that stopVpn and onDestroy can
     * close it.
     */
    private var fileDescriptor: ParcelFileDescriptor? = null
    /**
     * Receives posted stop and status work, and on API 26 and above is also the handler for
     * network callbacks.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Node name shown in the notification; ACTION_NEXT matches it against node labels to find the
     * current position in the list.
     */
    private var label: String = "Relay VPN"

    override fun onCreate() {
        super.onCreate()
        // Creates the notification channel here because startForeground needs it on API 26 and
        // above.
        AppSettings.load(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stop is posted to the main handler and returns START_NOT_STICKY, so the system does not
        // recreate the service after it stops itself.
        if (intent?.action == ACTION_STOP) {
            main.post { stopVpn() }
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_NEXT) {
            AppSettings.load(this)
            val nodes = NodeStore.load(this)
            if (nodes.size > 1) {
                // If no node carries the current label, cur falls back to 0; with 3 nodes and the
                // label at index 2, (2 + 1) % 3 = 0 wraps to the first node.
                val cur = nodes.indexOfFirst { it.label == label }.takeIf { it >= 0 } ?: 0
                val next = nodes[(cur + 1) % nodes.size]
                NodeStore.setSelectedLabel(this, next.label)
                val cfg = BoxConfig.build(next, AppSettings.bypassList())
                // stopVpn nulls server before the new start intent arrives, so that intent passes
                // the server check and starts the core with the next node's config.
                main.post {
                    stopVpn()
                    val i = Intent(this, NLService::class.java)
                        .putExtra(EXTRA_CONFIG, cfg)
                        .putExtra(EXTRA_LABEL, next.label)
                    ContextCompat.startForegroundService(this, i)
                }
            }
            return START_STICKY
        }
        // A plain start while a server exists is ignored, so a repeated start intent does not
        // create a second core.
        if (server != null) return START_STICKY

        val config = intent?.getStringExtra(EXTRA_CONFIG)
        label = intent?.getStringExtra(EXTRA_LABEL) ?: "Relay VPN"
        // Without a config there is nothing to run, so the service stops without entering the
        // foreground.
        if (config.isNullOrBlank()) { stopSelf(); return START_NOT_STICKY }

        // startForeground comes before any slow work because a service started with
        // startForegroundService must enter the foreground soon after it starts.
        startForeground(NOTIF_ID, buildNotification("Подключение…"))
        notifyState(false, "Подключение…")

        Log.i(TAG, "svc: creating command server")
        // The service is passed both as the command handler and as the platform interface.
        val srv = CommandServer(this, this)
        server = srv
        // Core startup runs on a worker thread so the main thread stays free for posted stop and
        // notification work.
        thread(name = "nlvpn-start") {
            try {
                Log.i(TAG, "svc: server created, start()")
                srv.start()
                Log.i(TAG, "svc: startOrReloadService()")
                srv.startOrReloadService(config, OverrideOptions())
                Log.i(TAG, "svc: startOrReloadService returned")
                // Runs on this worker thread and swallows its own errors, so a failed registration
                // never aborts an established connection.
                registerDevice()
                main.post {
                    // A stop that ran during startup or before this post has cleared server, so the
                    // connected status is not shown and the core that came up late is closed, with
                    // the TUN it opened unless a newer start holds the service now.
                    if (server === srv) {
                        updateNotification("Подключено · $label")
                        notifyState(true, "Подключено · $label")
                        VpnWidget.refresh(this)
                    } else {
                        runCatching { srv.closeService() }; runCatching { srv.close() }
                        if (server == null) { runCatching { fileDescriptor?.close() }; fileDescriptor = null }
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "start failed", e)
                main.post {
                    // After a stop during startup srv is already closed and nothing is reported;
                    // else the teardown reports "Отключено", so the error is reported after it and
                    // stays.
                    if (server === srv) {
                        stopVpn()
                        // Falls back to the exception class name when the exception has no message.
                        notifyState(false, "Ошибка: ${e.message ?: e.javaClass.simpleName}")
                    }
                }
            }
        }
        return START_STICKY
    }

    /** Регистрирует устройство на сервере. */
    private fun registerDevice() {
        try {
            // The token is the last path segment after trailing slashes are trimmed, so "a/b/"
            // yields "b".
            val token = Panel.subscription.trimEnd('/').substringAfterLast('/')
            val androidId = android.provider.Settings.Secure.getString(
                contentResolver, android.provider.Settings.Secure.ANDROID_ID) ?: ""
            // Registration is skipped when either the token or the Android ID is blank.
            if (token.isBlank() || androidId.isBlank()) return
            val body = JSONObject()
                .put("token", token)
                .put("deviceId", "and-" + androidId.take(48))
                .put("name", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                .put("platform", "android")
                .toString()
            val c = URL("${Panel.base}/api/vpn/register")
                .openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.connectTimeout = 6000
            c.readTimeout = 6000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading the response code makes HttpURLConnection send the request and read the
            // reply; the code itself is discarded.
            c.responseCode
            c.disconnect()
        } catch (_: Throwable) { /* ошибки сети игнорируются */ }
    }

    /**
     * Each close step is wrapped on its own, so one failure does not skip the rest; the order is
     * core, network monitor, TUN descriptor, status and widgets, foreground and then stopSelf.
     */
    private fun stopVpn() {
        try {
            server?.let { runCatching { it.closeService() }; runCatching { it.close() } }
        } catch (_: Throwable) {}
        server = null
        stopNetworkMonitor()
        try { fileDescriptor?.close() } catch (_: Throwable) {}
        fileDescriptor = null
        notifyState(false, "Отключено")
        VpnWidget.refresh(this)
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (_: Throwable) {}
        stopSelf()
    }

    /**
     * Called when the VPN permission is withdrawn; the teardown is posted like every other stop
     * path.
     */
    override fun onRevoke() {
        main.post { stopVpn() }
        super.onRevoke()
    }

    /**
     * Repeats the cleanup for the case where the service is destroyed without stopVpn, and reports
     * "disconnected" only if running is still true, which keeps it from reporting twice after
     * stopVpn has already run.
     */
    override fun onDestroy() {
        stopNetworkMonitor()
        try { server?.closeService() } catch (_: Throwable) {}
        try { server?.close() } catch (_: Throwable) {}
        server = null
        try { fileDescriptor?.close() } catch (_: Throwable) {}
        fileDescriptor = null
        if (running) { notifyState(false, "Отключено"); VpnWidget.refresh(this) }
        super.onDestroy()
    }

    // ===== CommandServerHandler =====
    override fun serviceStop() { main.post { stopVpn() } }
    /**
     * Core reload requests are ignored; the system proxy is reported as unavailable and disabled,
     * and enabling it does nothing.
     */
    override fun serviceReload() {}
    override fun getSystemProxyStatus(): SystemProxyStatus =
        SystemProxyStatus().apply { setAvailable(false); setEnabled(false) }
    override fun setSystemProxyEnabled(isEnabled: Boolean) {}
    /**
     * Core debug output goes to logcat under its own tag, and a null message is logged as empty.
     */
    override fun writeDebugMessage(message: String?) { Log.i("NLVPN-core", message ?: "") }

    // ===== PlatformInterface =====
    override fun localDNSTransport(): LocalDNSTransport? = null
    /**
     * The core passes each outbound socket fd to autoDetectInterfaceControl, and protect keeps
     * that socket outside the VPN so the core's own traffic does not loop back into the tunnel.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    override fun autoDetectInterfaceControl(fd: Int) { protect(fd) }
    /**
     * Below API 29 the core uses procfs, and from 29 on findConnectionOwner uses
     * getConnectionOwnerUid.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    override fun systemCertificates(): StringIterator = EmptyIterator()

    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null intent when VPN consent is missing, so the tunnel cannot be
        // opened.
        if (prepare(this) != null) {
            throw IllegalStateException("android: missing vpn permission")
        }
        val builder = Builder()
            .setSession("Relay VPN")
            .setMtu(options.mtu)
        // setMetered exists only from API 29; false keeps the tunnel from being treated as
        // metered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        val inet4Address = options.inet4Address
        // hasInet4 and hasInet6 record which address families were added, so default routes are
        // added only for a family that has an address.
        var hasInet4 = false
        while (inet4Address.hasNext()) {
            val a = inet4Address.next()
            builder.addAddress(a.address(), a.prefix())
            hasInet4 = true
        }
        val inet6Address = options.inet6Address
        var hasInet6 = false
        while (inet6Address.hasNext()) {
            val a = inet6Address.next()
            builder.addAddress(a.address(), a.prefix())
            hasInet6 = true
        }
        if (options.autoRoute) {
            // The DNS server and routes are set only when autoRoute is on, and a failure to add
            // the DNS server is ignored.
            try { builder.addDnsServer(options.dnsServerAddress.value) } catch (_: Throwable) {}
            // addRoute(IpPrefix) exists only from API 33, so newer systems read the route-address
            // lists and older ones read the route-range lists with the address/prefix overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val inet4RouteAddress = options.inet4RouteAddress
                var has4 = false
                while (inet4RouteAddress.hasNext()) {
                    val r = inet4RouteAddress.next()
                    builder.addRoute(prefix(r.address(), r.prefix()))
                    has4 = true
                }
                if (!has4 && hasInet4) builder.addRoute("0.0.0.0", 0)
                val inet6RouteAddress = options.inet6RouteAddress
                var has6 = false
                while (inet6RouteAddress.hasNext()) {
                    val r = inet6RouteAddress.next()
                    builder.addRoute(prefix(r.address(), r.prefix()))
                    has6 = true
                }
                if (!has6 && hasInet6) builder.addRoute("::", 0)
            } else {
                val inet4RouteRange = options.inet4RouteRange
                var has4 = false
                while (inet4RouteRange.hasNext()) {
                    val r = inet4RouteRange.next()
                    builder.addRoute(r.address(), r.prefix())
                    has4 = true
                }
                if (!has4 && hasInet4) builder.addRoute("0.0.0.0", 0)
                val inet6RouteRange = options.inet6RouteRange
                var has6 = false
                while (inet6RouteRange.hasNext()) {
                    val r = inet6RouteRange.next()
                    builder.addRoute(r.address(), r.prefix())
                    has6 = true
                }
                if (!has6 && hasInet6) builder.addRoute("::", 0)
            }
        }
        // establish returns null when the app is not prepared or has been revoked; the descriptor
        // is kept for closing, and only its raw number goes to the core.
        val pfd = builder.establish()
            ?: throw IllegalStateException("android: the application is not prepared or is revoked")
        fileDescriptor = pfd
        return pfd.fd
    }

    /**
     * A malformed address throws UnknownHostException out to openTun.
     */
    @Throws(UnknownHostException::class)
    private fun prefix(addr: String, p: Int): IpPrefix = IpPrefix(InetAddress.getByName(addr), p)

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Removes any earlier callback first, so repeated calls leave only one registered.
        stopNetworkMonitor()
        ifaceListener = listener
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { updateDefaultInterface(network) }
            override fun onCapabilitiesChanged(network: Network, cap: NetworkCapabilities) {
                updateDefaultInterface(network)
            }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                updateDefaultInterface(network)
            }
            // A lost network is reported as null, which updateDefaultInterface turns into a loss
            // signal.
            override fun onLost(network: Network) { updateDefaultInterface(null) }
        }
        netCallback = cb
        // Only networks with internet access that are not restricted are tracked.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .build()
        try {
            // API 31 and above uses best-matching tracking, 28 to 30 requests a network, and 26 to
            // 27 follows the default network on the main handler; a registration failure is only
            // logged, and netCallback stays set.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> cm.registerBestMatchingNetworkCallback(networkRequest, cb, main)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> cm.requestNetwork(networkRequest, cb, main)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> cm.registerDefaultNetworkCallback(cb, main)
                else -> cm.registerDefaultNetworkCallback(cb)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "network monitor failed", e)
        }
    }

    /**
     * The listener argument is ignored, and the single current monitor is stopped.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) { stopNetworkMonitor() }

    private fun stopNetworkMonitor() {
        // The fields are cleared before unregistering, so a late callback finds no listener and
        // does nothing.
        val cb = netCallback; netCallback = null; ifaceListener = null
        if (cb != null) {
            try { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
            catch (_: Throwable) {}
        }
    }

    /** Сообщить core имя/индекс дефолтного сетевого интерфейса. */
    private fun updateDefaultInterface(network: Network?) {
        // A missing interface name reports ("", -1) as a loss, a name starting with "tun" is
        // skipped without reporting, and any other name is reported with its index, for example
        // ("wlan0", 30, false, false).
        val l = ifaceListener ?: return
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            val name = if (network != null && cm != null) {
                cm.getLinkProperties(network)?.interfaceName
            } else null
            if (name.isNullOrEmpty() || name.startsWith("tun")) {
                // нет дефолтной (кроме нашего TUN) — сигнал потери
                if (!name.isNullOrEmpty()) return
                l.updateDefaultInterface("", -1, false, false)
            } else {
                // getByName returns null for an unknown name, and the resulting exception becomes
                // -1, so nothing is reported.
                val idx = runCatching { java.net.NetworkInterface.getByName(name).index }.getOrElse { -1 }
                if (idx >= 0) l.updateDefaultInterface(name, idx, false, false)
            }
        } catch (_: Throwable) {}
    }

    override fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int
    ): ConnectionOwner {
        val out = ConnectionOwner()
        // Below API 29 the owner comes back empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return out
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            val uid = cm?.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(sourceAddress, sourcePort),
                InetSocketAddress(destinationAddress, destinationPort)
            ) ?: -1
            // -1 means no owner was found; otherwise the uid's first package becomes both userName
            // and the package name, and it is empty when the uid has no package.
            if (uid != -1) {
                val pkgs = packageManager.getPackagesForUid(uid)
                out.userId = uid
                val pkg = pkgs?.firstOrNull() ?: ""
                out.userName = pkg
                out.androidPackageName = pkg
            }
        } catch (_: Throwable) {}
        return out
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = getSystemService(ConnectivityManager::class.java)
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        try {
            // Joins ConnectivityManager networks with java.net interfaces by name; a network is
            // skipped if its link properties, capabilities, name or matching interface are
            // missing.
            val networks = cm?.allNetworks ?: emptyArray()
            val javaIfaces = java.net.NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            for (network in networks) {
                val lp = cm?.getLinkProperties(network) ?: continue
                val caps = cm.getNetworkCapabilities(network) ?: continue
                val name = lp.interfaceName ?: continue
                val ji = javaIfaces.firstOrNull { it.name == name } ?: continue

                val iface = io.nekohasekai.libbox.NetworkInterface()
                iface.name = name
                iface.index = ji.index
                iface.mtu = ji.mtu
                iface.dnsServer = StringArray(lp.dnsServers.mapNotNull { it.hostAddress }.iterator())
                // Transport codes are Wi-Fi 0, cellular 1, Ethernet 2 and anything else 3, checked
                // in that order.
                iface.type = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                var flags = 0
                // UP and RUNNING are set only when the network has internet capability; the other
                // flags come from the java.net interface.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) flags =
                    flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                if (ji.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                if (ji.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                if (ji.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                iface.flags = flags
                // A network counts as metered whenever it lacks NOT_METERED.
                iface.metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                // Each address is sent as "ip/prefix".
                iface.addresses = StringArray(ji.interfaceAddresses.map { ifaceAddr(it) }.iterator())
                result.add(iface)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "getInterfaces failed", e)
        }
        // A failure partway through still returns the interfaces collected so far.
        return object : NetworkInterfaceIterator {
            private val iterator = result.iterator()
            override fun hasNext(): Boolean = iterator.hasNext()
            override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
        }
    }

    @Throws(UnknownHostException::class)
    private fun ifaceAddr(a: InterfaceAddress): String {
        val addr = a.address
        // For IPv6, rebuilding the address from its raw bytes drops the scope suffix, so
        // fe80::1%wlan0 with prefix 64 becomes "fe80::1/64".
        val ip = if (addr is java.net.Inet6Address) InetAddress.getByAddress(addr.address).hostAddress else addr.hostAddress
        return "$ip/${a.networkPrefixLength}"
    }

    /**
     * The remaining platform hooks do nothing or report nothing: no DNS cache, no Wi-Fi state,
     * core notifications are dropped, and includeAllNetworks and underNetworkExtension report
     * false.
     */
    override fun clearDNSCache() {}
    override fun readWIFIState(): WIFIState? = null
    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}
    override fun includeAllNetworks(): Boolean = false
    override fun underNetworkExtension(): Boolean = false

    /**
     * Supplies the core with an empty certificate list.
     */
    private class EmptyIterator : StringIterator { override fun hasNext() = false; override fun next() = ""; override fun len() = 0 }
    /**
     * Adapts a Kotlin string iterator to the libbox StringIterator used for DNS servers and
     * addresses.
     */
    private class StringArray(private val it: Iterator<String>) : StringIterator {
        override fun hasNext() = it.hasNext(); override fun next() = it.next(); override fun len() = 0
    }

    // ===== notification =====
    private fun createChannel() {
        // Channels exist only from API 26; low importance with no badge suits a persistent status
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CHANNEL_ID, "Relay VPN", NotificationManager.IMPORTANCE_LOW)
            ch.setShowBadge(false)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(text: String): Notification {
        // Separate request codes 0, 1 and 2 keep the three pending intents apart; the stop and
        // next intents come back into onStartCommand as actions.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, NLService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val next = PendingIntent.getService(
            this, 2, Intent(this, NLService::class.java).setAction(ACTION_NEXT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_nl)
            .setContentTitle("Relay VPN")
            .setContentText(L.t(text))
            .setContentIntent(open)
            .addAction(0, L.t("Сменить сервер"), next)
            .addAction(0, L.t("Отключить"), stop)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    /**
     * Reuses NOTIF_ID, so it replaces the foreground notification instead of adding another one.
     */
    private fun updateNotification(text: String) {
        try {
            getSystemService(NotificationManager::class.java)
                ?.notify(NOTIF_ID, buildNotification(text))
        } catch (_: Throwable) {}
    }

    companion object {
        private const val TAG = "NLVPN"
        const val ACTION_STOP = "ru.sellavik.vpn.STOP"
        const val ACTION_NEXT = "ru.sellavik.vpn.NEXT"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_LABEL = "label"
        private const val CHANNEL_ID = "nlvpn"
        /**
         * Shared by startForeground and updateNotification so that both act on the same
         * notification.
         */
        private const val NOTIF_ID = 7

        /**
         * Volatile so that threads other than the writer see the latest value.
         */
        @Volatile
        var running: Boolean = false

        /**
         * Optional observer set from outside; every call to notifyState shown here happens on the
         * main thread.
         */
        var stateListener: ((Boolean, String) -> Unit)? = null

        /**
         * Sets running first, so the listener sees the flag already updated.
         */
        fun notifyState(on: Boolean, text: String) {
            running = on
            stateListener?.invoke(on, text)
        }
    }
}
