/*
 * Saves the selected theme's id as AppSettings.background and persists the settings immediately.
 */
package ru.sellavik.vpn

import android.content.Context

internal class ThemeSelectAction(
    private val theme: VpnTheme,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        AppSettings.background = theme.id
        AppSettings.save(ctx)
    }
}
