/*
 * Switches AppSettings.autoConnect on or off and saves the settings right after each change.
 */
package ru.sellavik.vpn

import android.content.Context

internal class AutoConnectToggle(
    private val ctx: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        AppSettings.autoConnect = enabled
        AppSettings.save(ctx)
    }
}
