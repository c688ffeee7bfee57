/*
 * Switches AppSettings.appLock on or off and saves the settings right after each change.
 */
package ru.sellavik.vpn

import android.content.Context

internal class AppLockToggle(
    private val ctx: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        AppSettings.appLock = enabled
        AppSettings.save(ctx)
    }
}
