/*
 * Holds a lifecycle owner and an observer. On dispose, it removes that observer from the owner's
 * lifecycle, so the observer stops receiving lifecycle events once the effect ends.
 */
package ru.sellavik.vpn

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
