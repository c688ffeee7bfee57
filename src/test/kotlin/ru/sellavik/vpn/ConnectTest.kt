package ru.sellavik.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class ConnectTest : AppTest() {
    private lateinit var up: ServerSocket
    private lateinit var up2: ServerSocket

    @Before fun listen() { up = ServerSocket(0); up2 = ServerSocket(0) }
    @After fun unlisten() { up.close(); up2.close() }

    private fun node(label: String) = NodeStore.load(app).first { it.label == label }
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
    private fun notificationText() = notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun action(title: String) = notification().actions.first { it.title == title }.actionIntent.send()

    private fun connectedToA() {
        subscription(vless("A", up.localPort), vless("B", up2.localPort))
        launch()
        waitFor("B")
        click("Подключить")
        waitFor("Подключено · A")
    }

    @Test fun connectStartsServiceWithNodeConfigAndShowsStatusAndNotification() {
        AppSettings.load(app); AppSettings.showIp = true; AppSettings.save(app)
        subscription(vless("A", up.localPort))
        launch()
        waitFor("A")
        click("Подключить")
        val i = started.single()
        assertEquals(BoxConfig.build(node("A"), emptyList()), i.getStringExtra(NLService.EXTRA_CONFIG))
        assertEquals("A", i.getStringExtra(NLService.EXTRA_LABEL))
        waitFor("Подключено · A · 127.0.0.1")
        assertTrue(NLService.running && has("Отключить"))
        assertEquals("Подключено · A", notificationText())
        click("Отключить")
        waitFor("Отключено")
        assertFalse(NLService.running)
    }

    @Test fun withoutConsentAsksFirstAndConnectsOnOk() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        subscription(vless("A", up.localPort))
        val a = launch()
        waitFor("A")
        click("Подключить")
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.net.vpn.CONSENT", asked.intent.action)
        settle()
        assertTrue(started.isEmpty())
        ShadowVpnService.setPrepareResult(null)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
        waitFor("Подключено · A")
    }

    @Test fun noNodeShowsErrorAndStartsNothing() {
        launch()
        waitFor("Серверы не загрузились")
        click("Подключить")
        settle()
        assertTrue(started.isEmpty() && !NLService.running)
    }

    @Test fun brokenConfigShowsCoreError() {
        launch()
        app.startService(Intent(app, NLService::class.java).putExtra(NLService.EXTRA_CONFIG, "{\"inbounds\":[]}"))
        waitFor("Ошибка: missing outbounds")
        assertFalse(NLService.running)
    }

    @Test fun failedLinkCheckShowsWhyNoTrafficPasses() {
        subscription(vless("A", up.localPort))
        launch()
        waitFor("A")
        panel.close()
        click("Подключить")
        waitFor("Сервер не пропускает трафик")
        click("Отключить")
        waitFor("Отключено")
        up.close()
        click("Подключить")
        waitFor("Нет связи с сервером")
    }

    @Test fun stopWhileConnectingLeavesNothingRunningAndASecondStartIsIgnored() {
        subscription(vless("A", up.localPort))
        launch()
        waitFor("A")
        fun workers() = Thread.getAllStackTraces().keys.count { it.name == "nlvpn-start" }
        val gate = CountDownLatch(1).also { TunShadow.gate = it }
        try {
            click("Подключить")
            waitFor("Подключение…")
            Robolectric.buildService(VpnTileService::class.java).create().get().onClick()
            settle()
            assertEquals(1, workers())
            action("Отключить")
            waitFor("Отключено")
        } finally { gate.countDown(); TunShadow.gate = null }
        waitUntil("start finished") { workers() == 0 }
        settle()
        assertTrue(!NLService.running && has("Отключено") && !TunShadow.last!!.fileDescriptor.valid())
        assertTrue(File(app.filesDir, "work/stderr.log").readLines().last().endsWith(" closed"))
    }

    @Test fun choosingAnotherNodeWhileConnectedReconnectsToIt() {
        connectedToA()
        click("B")
        waitFor("Подключено · B")
        assertEquals("B", started.last().getStringExtra(NLService.EXTRA_LABEL))
        assertEquals("B", NodeStore.selectedLabel(app))
    }

    @Test fun autoConnectConnectsOnOpen() {
        AppSettings.load(app); AppSettings.autoConnect = true; AppSettings.save(app)
        subscription(vless("A", up.localPort))
        launch()
        waitFor("Подключено · A")
    }

    @Test fun notificationNextServerWrapsAroundAndStopDisconnects() {
        connectedToA()
        action("Сменить сервер")
        waitFor("Подключено · B")
        assertEquals(BoxConfig.build(node("B"), emptyList()), started.last().getStringExtra(NLService.EXTRA_CONFIG))
        action("Сменить сервер")
        waitFor("Подключено · A")
        assertEquals("A", NodeStore.selectedLabel(app))
        action("Отключить")
        waitFor("Отключено")
    }

    @Test fun tileShowsStateAndToggles() {
        subscription(vless("A", up.localPort))
        launch()
        waitFor("A")
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        waitUntil("running") { NLService.running }
        assertEquals(BoxConfig.build(node("A"), emptyList()), started.last().getStringExtra(NLService.EXTRA_CONFIG))
        tile.onStartListening()
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        waitUntil("stopped") { !NLService.running }
    }

    @Test fun widgetTogglesOnTapAndFollowsTheServiceState() {
        subscription(vless("A", up.localPort))
        launch()
        waitFor("A")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(VpnWidget::class.java, R.layout.widget_vpn)
        fun status() = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_status)!!.text.toString()
        fun background() = shadowOf(widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_root)!!.background).createdFromResId
        assertEquals("Выключено", status())
        assertEquals(R.drawable.widget_bg, background())
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        waitUntil("running") { NLService.running }
        assertEquals("Включено", status())
        assertEquals(R.drawable.widget_bg_on, background())
        click("Отключить")
        waitUntil("stopped") { !NLService.running }
        assertEquals("Выключено", status())
        assertEquals(R.drawable.widget_bg, background())
    }

    @Test fun boxConfigBuildsEachOutboundKindAndExcludesBypassPackages() {
        val (r, ws, hy) = NodeStore.parse(listOf(
            "vless://u1@r.example:443?type=tcp&security=reality&sni=s.example&pbk=PK&sid=S1&flow=xtls-rprx-vision#R",
            "vless://u2@w.example:443?type=ws&security=tls&path=%2Fp&host=h.example#W",
            "hysteria2://pw@h.example:4443?obfs=salamander&obfs-password=op#H",
        ).joinToString("\n"))
        fun proxy(n: Node, bypass: List<String> = emptyList()) = JSONObject(BoxConfig.build(n, bypass)).let {
            Pair(it.getJSONArray("outbounds").getJSONObject(0), it.getJSONArray("inbounds").getJSONObject(0))
        }
        val (ro, tun) = proxy(r, listOf("com.bank"))
        assertEquals("vless", ro.getString("type"))
        assertEquals("PK", ro.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
        assertEquals("xtls-rprx-vision", ro.getString("flow"))
        assertEquals("com.bank", tun.getJSONArray("exclude_package").getString(0))
        assertTrue(tun.getBoolean("auto_route"))
        val wo = proxy(ws).first
        assertEquals("/p", wo.getJSONObject("transport").getString("path"))
        assertEquals("h.example", wo.getJSONObject("transport").getJSONObject("headers").getString("Host"))
        assertFalse(wo.getJSONObject("tls").has("reality"))
        val (ho, tun2) = proxy(hy)
        assertEquals(listOf("hysteria2", "pw", "salamander", "op"), listOf(ho.getString("type"), ho.getString("password"),
            ho.getJSONObject("obfs").getString("type"), ho.getJSONObject("obfs").getString("password")))
        assertNull(tun2.optJSONArray("exclude_package"))
    }
}
