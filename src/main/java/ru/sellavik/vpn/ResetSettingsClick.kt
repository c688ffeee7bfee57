/*
 * Click handler that resets AppSettings through the given context.
 */
package ru.sellavik.vpn

import android.content.Context

internal class ResetSettingsClick(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        AppSettings.reset(ctx)
    }
}
