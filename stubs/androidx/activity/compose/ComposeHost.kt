/*
 * Stand-in for androidx.activity's Compose glue (an AAR that is not served here) and a renderer
 * stand-in: setContent runs the composition in the desktop Compose scene (Skia, off screen) on the
 * main looper, draws each frame into the activity's content view and passes its touches on to
 * the scene. rememberLauncherForActivityResult launches through the hosting ComponentActivity.
 */
@file:OptIn(androidx.compose.ui.InternalComposeUiApi::class)

package androidx.activity.compose

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Surface

private val LocalComponentActivity = staticCompositionLocalOf<ComponentActivity> { error("no ComponentActivity") }

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val view = SceneView(this)
    view.scene.setContent { CompositionLocalProvider(LocalComponentActivity provides this, content = content) }
    setContentView(view)
    view.requestFrame()
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    onResult: () -> (O) -> Unit,
) {
    /**
     * The real launcher registers with the activity's result registry and unregisters when it
     * leaves composition; here the request code from registerResult stays bound for the activity's
     * whole life.
     */
    private val code = activity.registerResult { resultCode, data -> onResult()(contract.parseResult(resultCode, data)) }
    fun launch(input: I) = contract.launch(activity, input, code)
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val activity = LocalComponentActivity.current
    val current = rememberUpdatedState(onResult)
    // remember has no keys, so a contract passed after the first composition is not picked up; the
    // real function registers again when the contract changes.
    return remember { ManagedActivityResultLauncher(activity, contract) { current.value } }
}

/** The activity's content view: it shows the scene's frames and feeds it touches. */
@OptIn(InternalComposeUiApi::class)
@SuppressLint("ViewConstructor")
class SceneView(ctx: Context) : View(ctx) {
    private val metrics = ctx.resources.displayMetrics
    private val w = metrics.widthPixels
    private val h = metrics.heightPixels
    private val main = Handler(Looper.getMainLooper())
    private val surface = Surface.makeRaster(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.PREMUL))
    private val owners = ArrayList<SemanticsOwner>()
    private var pending = false
    private var closed = false

    /** The semantics trees of the scene, for whoever reads the screen (tests, accessibility). */
    val semanticsOwners: List<SemanticsOwner> get() = owners

    private val platform = object : PlatformContext by PlatformContext.Empty {
        override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
            override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { owners += semanticsOwner }
            override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { owners -= semanticsOwner }
            override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
            override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
        }
    }

    internal val scene = CanvasLayersComposeScene(
        density = Density(metrics.density),
        size = IntSize(w, h),
        coroutineContext = Dispatchers.Main,
        platformContext = platform,
        invalidate = { requestFrame() },
    )

    internal fun requestFrame() {
        if (pending || closed) return
        pending = true
        main.postDelayed({ pending = false; frame() }, 16)
    }

    /** Renders one frame now: recomposition, layout and drawing. */
    fun frame() {
        if (closed) return
        Snapshot.sendApplyNotifications()
        surface.canvas.clear(0)
        scene.render(surface.canvas.asComposeCanvas(), SystemClock.uptimeMillis() * 1_000_000)
        invalidate()
    }

    /** The last frame as a PNG file's bytes. */
    fun png(): ByteArray = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes

    override fun onDraw(canvas: android.graphics.Canvas) {
        val pixels = org.jetbrains.skia.Bitmap().apply { allocPixels(surface.imageInfo) }
        val bytes = if (surface.readPixels(pixels, 0, 0)) pixels.readPixels() else null
        if (bytes != null) {
            val px = IntArray(w * h) { i ->
                val o = i * 4
                (bytes[o + 3].toInt() and 255 shl 24) or (bytes[o + 2].toInt() and 255 shl 16) or (bytes[o + 1].toInt() and 255 shl 8) or (bytes[o].toInt() and 255)
            }
            canvas.drawBitmap(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888), 0f, 0f, null)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val type = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            MotionEvent.ACTION_UP -> PointerEventType.Release
            MotionEvent.ACTION_CANCEL -> { scene.cancelPointerInput(); return true }
            else -> return false
        }
        scene.sendPointerEvent(type, Offset(ev.x, ev.y), timeMillis = ev.eventTime, type = PointerType.Touch)
        requestFrame()
        return true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        closed = true
        scene.close()
    }
}
