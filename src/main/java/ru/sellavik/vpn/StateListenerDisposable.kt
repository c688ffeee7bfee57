/*
 * On dispose, unregisters the NLService state listener by setting it to null.
 */
package ru.sellavik.vpn

import androidx.compose.runtime.DisposableEffectResult

class StateListenerDisposable : DisposableEffectResult {
    override fun dispose() {
        NLService.stateListener = null
    }
}
