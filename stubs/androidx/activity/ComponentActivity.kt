/*
 * Stand-in for androidx.activity's ComponentActivity (an AAR that is not served here): an Activity
 * that is a LifecycleOwner and hands activity and permission results back to the launchers that
 * asked for them.
 */
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = Registry()
    private val results = HashMap<Int, (Int, Intent?) -> Unit>()
    private var nextCode = 0x100

    override val lifecycle: Lifecycle get() = registry

    /** Registers a result callback and gives the request code to start with. */
    fun registerResult(callback: (Int, Intent?) -> Unit): Int = (nextCode++).also { results[it] = callback }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        results[requestCode]?.invoke(resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED }
        results[requestCode]?.invoke(if (granted) RESULT_OK else RESULT_CANCELED, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); registry.handle(Lifecycle.Event.ON_CREATE) }
    override fun onStart() { super.onStart(); registry.handle(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handle(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handle(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handle(Lifecycle.Event.ON_STOP); super.onStop() }
    override fun onDestroy() { registry.handle(Lifecycle.Event.ON_DESTROY); super.onDestroy() }

    private inner class Registry : Lifecycle() {
        private val observers = ArrayList<LifecycleEventObserver>()
        private var state = State.INITIALIZED
        override val currentState: State get() = state

        override fun addObserver(observer: LifecycleObserver) {
            val o = observer as LifecycleEventObserver
            observers += o
            // A late observer is brought up to the current state, as the real registry does.
            for (e in listOf(Event.ON_CREATE, Event.ON_START, Event.ON_RESUME)) {
                if (e.targetState <= state) o.onStateChanged(this@ComponentActivity, e)
            }
        }

        override fun removeObserver(observer: LifecycleObserver) { observers -= observer as LifecycleEventObserver }

        fun handle(event: Event) {
            state = if (event == Event.ON_DESTROY) State.DESTROYED else event.targetState
            observers.toList().forEach { it.onStateChanged(this@ComponentActivity, event) }
        }
    }
}
