/*
 * Bumps the shared counter on each call, so anything keyed on it sees a new value and runs again.
 */
package ru.sellavik.vpn

import androidx.compose.runtime.MutableState

// Увеличивает ключ обновления, чтобы перезапустить зависящие от него эффекты.
internal class RefreshIncrement(private val refreshKey: MutableState<Int>) : () -> Unit {

    override operator fun invoke() {
        refreshKey.value++
    }
}
