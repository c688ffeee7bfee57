/*
 * An installed app that the per-app bypass can leave out of the tunnel.
 */
package ru.sellavik.vpn

import android.content.Context
import android.content.Intent

data class AppEntry(val name: String, val pkg: String)

/** The launchable apps other than this one, with their labels, sorted by name. */
fun installedApps(ctx: Context): List<AppEntry> {
    val pm = ctx.packageManager
    return pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .filter { it.activityInfo.packageName != ctx.packageName }
        .map { AppEntry(it.loadLabel(pm).toString(), it.activityInfo.packageName) }
        .distinctBy { it.pkg }
        .sortedBy { it.name.lowercase() }
}
