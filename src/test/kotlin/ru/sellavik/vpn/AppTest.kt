package ru.sellavik.vpn

import android.app.Application
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import androidx.activity.compose.SceneView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import panel.PanelServer

/**
 * The device's TUN is the host's part: the builder takes its addresses and routes as given (the
 * JVM lacks Android's numeric address parser) and establish hands out a scratch file's descriptor.
 */
@Implements(VpnService.Builder::class)
class TunShadow {
    @RealObject lateinit var real: VpnService.Builder
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real
    @Implementation fun addDnsServer(address: String): VpnService.Builder = real

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
        .also { last = it; gate?.await() }

    companion object {
        /** While set, the core's start waits here, as on a slow device, until a test opens it. */
        @Volatile var gate: java.util.concurrent.CountDownLatch? = null
        /** The descriptor that establish handed out last. */
        @Volatile var last: ParcelFileDescriptor? = null
    }
}

/**
 * Runs the app as the system would: MainActivity through NlApp, started NLService intents handed
 * to the service, and the panel stand-in serving what a test puts into it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunShadow::class])
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var panel: PanelServer
    var activity: ActivityController<MainActivity>? = null
    var service: ServiceController<NLService>? = null
    /** The NLService intents that the app started, in order. */
    val started = ArrayList<android.content.Intent>()
    private var startId = 0

    @Before fun startPanel() {
        panel = PanelServer(Files.createTempDirectory("panel").toFile())
        System.setProperty("relay.panel", panel.url)
        NLService.running = false
        NLService.stateListener = null
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun stopPanel() {
        activity?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        service?.destroy()
        panel.close()
    }

    fun subscription(vararg links: String) = panel.put("s/SUBSCRIPTION_TOKEN", links.joinToString("\n").toByteArray())

    fun vless(label: String, port: Int) =
        "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:$port?type=tcp&security=reality&sni=example.com&pbk=KEY&sid=ab#$label"

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return activity!!.get()
    }

    /** Recreates the activity as a new start of the app would. */
    fun restart(): MainActivity {
        activity!!.pause().stop().destroy()
        return launch()
    }

    val view: SceneView get() = activity!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SceneView

    fun settle(rounds: Int = 5) = repeat(rounds) { step() }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        deliverServiceStarts()
        activity?.let { if (!it.get().isDestroyed) view.frame() }
        Thread.sleep(5)
    }

    private fun deliverServiceStarts() {
        while (true) {
            service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className != NLService::class.java.name) continue
            started += intent
            val c = service ?: Robolectric.buildService(NLService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    private fun nodes() = view.semanticsOwners.flatMap { all(it.rootSemanticsNode) }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun has(text: String) = texts().any { text in it }

    fun waitFor(text: String) = waitUntil("\"$text\" not on screen") { has(text) }

    fun waitUntil(what: String, seconds: Int = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("$what; screen: ${texts()}")
            step()
        }
    }

    /** The [nth] clickable element whose text is exactly [text]. */
    fun clickable(text: String, nth: Int = 0): SemanticsNode = nodes().filter { n ->
        n.config.getOrNull(SemanticsActions.OnClick) != null &&
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }.getOrNull(nth) ?: fail("no clickable \"$text\": ${texts()}") as Nothing

    /** Clicks the [nth] clickable element whose text is exactly [text], as a tap on it would. */
    fun click(text: String, nth: Int = 0) {
        clickable(text, nth).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }
}
