package ru.sellavik.vpn

import java.net.ServerSocket
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class NodesTest : AppTest() {
    private lateinit var listening: ServerSocket
    /** A port that nothing listens on. */
    private val deadPort = ServerSocket(0).use { it.localPort }

    @Before fun listen() { listening = ServerSocket(0) }
    @After fun unlisten() = listening.close()

    @Test fun parserReadsEachLinkKindAndSkipsMalformedOnes() {
        val links = listOf(
            "vless://uuid-1@a.example:443?type=tcp&security=reality&sni=www.example.com&pbk=PK&sid=S1&flow=xtls-rprx-vision#NL%20Reality",
            "vless://uuid-2@b.example:8443?type=ws&security=tls&path=%2Fws&host=cdn.example&allowInsecure=1#WS",
            "hysteria2://secret@c.example:4443?obfs=salamander&obfs-password=op&sni=c.example&insecure=1#Hy",
            "vless://no-port@d.example?type=tcp#Broken",
            "ss://whatever@e.example:1#Other",
        )
        val nodes = NodeStore.parse(links.joinToString("\n"))
        assertEquals(listOf("NL Reality", "WS", "Hy"), nodes.map { it.label })
        val (r, ws, hy) = nodes
        assertEquals(listOf("uuid-1", "a.example", 443, "tcp", "reality", "www.example.com", "PK", "S1", "xtls-rprx-vision"),
            listOf(r.uuid, r.host, r.port, r.network, r.security, r.sni, r.pbk, r.sid, r.flow))
        assertEquals(listOf("ws", "tls", "/ws", "cdn.example", true), listOf(ws.network, ws.security, ws.wsPath, ws.wsHost, ws.insecure))
        assertEquals(listOf("hysteria2", "secret", "salamander", "op", true), listOf(hy.kind, hy.password, hy.obfs, hy.obfsPw, hy.insecure))
        assertEquals(listOf("Reality · основной, быстрее", "WebSocket · запасной, если Reality режут", "Hysteria2 · UDP, с обфускацией"),
            nodes.map { nodeSubtitle(it) })
        val base64 = Base64.getEncoder().encodeToString(links.take(2).joinToString("\n").toByteArray())
        assertEquals(listOf("NL Reality", "WS"), NodeStore.parse(base64).map { it.label })
        assertEquals(emptyList<Node>(), NodeStore.parse("not a subscription"))
    }

    @Test fun mainScreenFetchesOnOpenAndOnRefreshAndKeepsStoredListWhenFetchFails() {
        subscription(vless("One", deadPort))
        launch()
        waitFor("One")
        subscription(vless("One", deadPort), vless("Two", deadPort))
        click("Обновить")
        waitFor("Two")
        assertEquals(listOf("One", "Two"), NodeStore.load(app).map { it.label })
        panel.close()
        restart()
        settle(20)
        assertTrue(has("One") && has("Two") && !has("Серверы не загрузились"))
    }

    @Test fun failedFetchWithNothingStoredShowsError() {
        launch()
        waitFor("Серверы не загрузились")
    }

    @Test fun tappedRowIsSelectedSavedAndRestored() {
        subscription(vless("One", deadPort), vless("Two", deadPort))
        launch()
        waitFor("Two")
        click("Two")
        assertEquals("Two", NodeStore.selectedLabel(app))
        restart()
        waitFor("Two")
        assertEquals("Two", NodeStore.selectedLabel(app))
    }

    @Test fun pingTimesAnsweringNodeAndGivesNullForSilentOne() = runBlocking {
        assertNotNull(pingNode(NodeStore.parse(vless("Up", listening.localPort)).single()))
        assertNull(pingNode(NodeStore.parse(vless("Down", deadPort)).single()))
    }

    @Test fun rowsShowPingsAndAutoNodeSelectsFastestAnsweringNode() {
        AppSettings.load(app)
        AppSettings.autoNode = true
        AppSettings.save(app)
        subscription(vless("Silent", deadPort), vless("Up", listening.localPort))
        launch()
        waitUntil("Up selected") { NodeStore.selectedLabel(app) == "Up" }
        waitFor(" мс")
        assertTrue(has("—"))
    }

    @Test fun checkReportsEachNodeAndEmptyList() {
        subscription(vless("Silent", deadPort), vless("Up", listening.localPort))
        launch()
        waitFor("Up")
        click("Настройки")
        click("Проверить", nth = 1)
        waitUntil("check report") { texts().any { Regex("Silent: не отвечает · Up: \\d+ мс").matches(it) } }
        panel.close()
        click("Сбросить список серверов")
        assertEquals(emptyList<Node>(), NodeStore.load(app))
        assertEquals("", NodeStore.selectedLabel(app))
        waitFor("Серверов в списке: 0")
        click("Проверить", nth = 1)
        waitFor("Список пуст")
    }
}
