/*
 * Stores the chosen accent string in AppSettings and persists the settings right away.
 */
package ru.sellavik.vpn

import android.content.Context

internal class AccentChangeAction(
    private val ctx: Context,
) : (String) -> Unit {
    override fun invoke(accent: String) {
        AppSettings.accent = accent
        AppSettings.save(ctx)
    }
}
