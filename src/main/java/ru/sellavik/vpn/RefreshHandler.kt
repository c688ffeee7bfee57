/*
 * Increments the Int refresh-key state by one on each call; for example, 4 becomes 5.
 */
package ru.sellavik.vpn

import androidx.compose.runtime.MutableState

class RefreshHandler(private val refreshKey: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        writeRefreshKey(refreshKey, readRefreshKey(refreshKey) + 1)
    }
}
