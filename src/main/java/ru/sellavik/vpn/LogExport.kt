/*
 * Collects the app version, the settings and libbox's stderr.log into a text file in the cache dir
 * and offers it through the FileProvider and the share chooser.
 */
package ru.sellavik.vpn

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportLogs(ctx: Context): Boolean {
    val file = withContext(Dispatchers.IO) {
        try {
            val stderr = File(ctx.filesDir, "work/stderr.log")
            File(ctx.cacheDir, "relayvpn-log.txt").apply {
                writeText(buildString {
                    appendLine("Relay VPN ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                    appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")
                    appendLine("theme=${AppSettings.background} accent=${AppSettings.accent} lang=${AppSettings.lang}")
                    appendLine("autoConnect=${AppSettings.autoConnect} showIp=${AppSettings.showIp} showPing=${AppSettings.showPing} autoNode=${AppSettings.autoNode} appLock=${AppSettings.appLock}")
                    appendLine("perApp=${AppSettings.perApp} bypassApps=${AppSettings.bypassApps}")
                    appendLine("vpn running=${NLService.running}")
                    appendLine("--- stderr.log ---")
                    append(if (stderr.isFile) stderr.readText() else "")
                })
            }
        } catch (e: Exception) {
            Log.e("NLVPN", "log export failed", e)
            null
        }
    } ?: return false
    return try {
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        startLogChooser(ctx, Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        true
    } catch (e: Exception) {
        Log.e("NLVPN", "log share failed", e)
        false
    }
}
