/*
 * The app's stored settings. Each value is a Compose state, so a screen that reads it redraws as
 * soon as a control changes it; load, save and reset keep them in the app's preferences.
 */
package ru.sellavik.vpn

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object AppSettings {
    var background by mutableStateOf("graphite")
    var accent by mutableStateOf("mono")
    var lang by mutableStateOf("ru")
    var autoConnect by mutableStateOf(false)
    var showIp by mutableStateOf(false)
    var showPing by mutableStateOf(true)
    var autoNode by mutableStateOf(false)
    var appLock by mutableStateOf(false)
    var perApp by mutableStateOf(false)
    /** Comma-joined package names that go around the tunnel while perApp is on. */
    var bypassApps by mutableStateOf("")

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        val p = prefs(ctx)
        background = p.getString("background", "graphite")!!
        accent = p.getString("accent", "mono")!!
        lang = p.getString("lang", "ru")!!
        autoConnect = p.getBoolean("autoConnect", false)
        showIp = p.getBoolean("showIp", false)
        showPing = p.getBoolean("showPing", true)
        autoNode = p.getBoolean("autoNode", false)
        appLock = p.getBoolean("appLock", false)
        perApp = p.getBoolean("perApp", false)
        bypassApps = p.getString("bypassApps", "")!!
    }

    fun save(ctx: Context) {
        prefs(ctx).edit()
            .putString("background", background).putString("accent", accent).putString("lang", lang)
            .putBoolean("autoConnect", autoConnect).putBoolean("showIp", showIp).putBoolean("showPing", showPing)
            .putBoolean("autoNode", autoNode).putBoolean("appLock", appLock).putBoolean("perApp", perApp)
            .putString("bypassApps", bypassApps)
            .apply()
    }

    /** Back to the defaults, saved. */
    fun reset(ctx: Context) {
        prefs(ctx).edit().clear().apply()
        load(ctx)
        save(ctx)
    }

    /** The packages that the tunnel leaves out: those of bypassApps while perApp is on, else none. */
    fun bypassList(): List<String> =
        if (perApp) bypassApps.split(',').map { it.trim() }.filter { it.isNotEmpty() } else emptyList()
}
