/*
 * Sets AppSettings.autoNode from the toggle and saves the settings immediately after.
 */
package ru.sellavik.vpn

import android.content.Context

internal class AutoNodeToggle(
    private val ctx: Context,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        AppSettings.autoNode = enabled
        AppSettings.save(ctx)
    }
}
