/*
 * Sets AppSettings.showIp from the toggle and saves the settings immediately after.
 */
package ru.sellavik.vpn

import android.content.Context

internal class ShowIpToggle(
    private val ctx: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        AppSettings.showIp = enabled
        AppSettings.save(ctx)
    }
}
