/*
 * Sets AppSettings.perApp from the toggle and saves the settings immediately after.
 */
package ru.sellavik.vpn

import android.content.Context

internal class PerAppToggle(
    private val ctx: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        AppSettings.perApp = enabled
        AppSettings.save(ctx)
    }
}
