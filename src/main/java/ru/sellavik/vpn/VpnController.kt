/*
 * Starts and stops NLService for the main screen, the tile and the widget. onToggle and selectNode
 * are the main screen's connect button and node row; after a start they wait for the service and
 * check the link while verifying is set.
 */
package ru.sellavik.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object VpnController {
    fun isRunning(): Boolean = NLService.running

    /** Stops a running VPN, else starts the selected node (or the first stored one). */
    fun toggle(ctx: Context) {
        if (isRunning()) { stop(ctx); return }
        AppSettings.load(ctx)
        val nodes = NodeStore.load(ctx)
        val node = nodes.firstOrNull { it.label == NodeStore.selectedLabel(ctx) } ?: nodes.firstOrNull() ?: return
        start(ctx, node)
    }

    fun start(ctx: Context, node: Node) {
        ContextCompat.startForegroundService(ctx, Intent(ctx, NLService::class.java)
            .putExtra(NLService.EXTRA_CONFIG, BoxConfig.build(node, AppSettings.bypassList()))
            .putExtra(NLService.EXTRA_LABEL, node.label))
    }

    fun stop(ctx: Context) {
        ctx.startService(Intent(ctx, NLService::class.java).setAction(NLService.ACTION_STOP))
    }
}

fun onToggle(
    ctx: Context,
    vpnPerm: ManagedActivityResultLauncher<Intent, ActivityResult>,
    verifying: MutableState<Boolean>,
    nodes: MutableState<List<Node>>,
    selected: MutableState<Int>,
    status: MutableState<String>,
    refreshKey: MutableState<Int>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    error.value = ""
    if (NLService.running || busy.value) {
        verifying.value = false
        VpnController.stop(ctx)
        return
    }
    val node = readNodes(nodes).getOrNull(readSelected(selected))
    if (node == null) {
        error.value = "Серверы не загрузились"
        return
    }
    // The user's consent comes back through vpnPerm, whose result toggles again.
    VpnService.prepare(ctx)?.let { vpnPerm.launch(it); return }
    connect(ctx, node, scope, status, busy, verifying)
}

fun selectNode(
    ctx: Context,
    nodes: MutableState<List<Node>>,
    selected: MutableState<Int>,
    scope: CoroutineScope,
    status: MutableState<String>,
    refreshKey: MutableState<Int>,
    busy: MutableState<Boolean>,
    verifying: MutableState<Boolean>,
    error: MutableState<String>,
    index: Int,
) {
    val node = readNodes(nodes).getOrNull(index) ?: return
    writeSelected(selected, index)
    NodeStore.setSelectedLabel(ctx, node.label)
    if (!NLService.running) return
    // Connected: reconnect to the chosen node once the old session is down.
    error.value = ""
    VpnController.stop(ctx)
    scope.launch {
        while (NLService.running) delay(100)
        connect(ctx, node, scope, status, busy, verifying)
    }
}

private fun connect(
    ctx: Context, node: Node, scope: CoroutineScope,
    status: MutableState<String>, busy: MutableState<Boolean>, verifying: MutableState<Boolean>,
) {
    writeBusy(busy, true)
    verifying.value = true
    writeStatus(status, "Подключение…")
    VpnController.start(ctx, node)
    scope.launch {
        // StatusListener clears busy once the service reports anything but "Подключение…".
        while (busy.value) delay(100)
        if (!NLService.running || !verifying.value) { verifying.value = false; return@launch }
        val result = checkLink(node)
        verifying.value = false
        if (NLService.running) writeStatus(status, result)
    }
}

/** The connected status, or why no traffic passes: the server is unreachable or lets nothing through. */
private suspend fun checkLink(node: Node): String {
    if (node.kind != "hysteria2" && pingNode(node) == null) return "Нет связи с сервером"
    return withContext(Dispatchers.IO) {
        try {
            val c = URL("${Panel.base}/api/ip").openConnection() as HttpURLConnection
            c.connectTimeout = 6000
            c.readTimeout = 6000
            val ip = try {
                if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
                c.inputStream.bufferedReader().readText().trim()
            } finally { c.disconnect() }
            "Подключено · ${node.label}" + if (AppSettings.showIp && ip.isNotEmpty()) " · $ip" else ""
        } catch (_: Exception) {
            "Сервер не пропускает трафик"
        }
    }
}
