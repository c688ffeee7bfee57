/*
 * Sets AppSettings.showPing from the toggle and saves the settings immediately after.
 */
package ru.sellavik.vpn

import android.content.Context

internal class ShowPingToggle(
    private val ctx: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        AppSettings.showPing = enabled
        AppSettings.save(ctx)
    }
}
