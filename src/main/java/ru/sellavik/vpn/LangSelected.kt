/*
 * Stores the chosen language in AppSettings and saves the settings at once.
 */
package ru.sellavik.vpn

import android.content.Context

internal class LangSelected(
    private val ctx: Context,
) : (String) -> Unit {
    override fun invoke(lang: String) {
        AppSettings.lang = lang
        AppSettings.save(ctx)
    }
}
