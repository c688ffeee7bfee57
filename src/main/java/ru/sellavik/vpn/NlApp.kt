/*
 * Sets up the libbox library once when the app process starts. It sets the locale, creates the
 * base, working and temp directories, and passes them to setup with the logging options. It then
 * redirects stderr, and any failure is only logged.
 */
package ru.sellavik.vpn

import android.app.Application
import android.os.Build
import android.util.Log
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.util.Locale

class NlApp : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            // A language tag such as "en-US" becomes "en_US".
            val locale = Locale.getDefault().toLanguageTag().replace("-", "_")
            Libbox.setLocale(locale)
            val base = File(filesDir, "libbox").apply { mkdirs() }
            val work = File(filesDir, "work").apply { mkdirs() }
            val tmp  = File(cacheDir, "libbox").apply { mkdirs() }
            val opts = SetupOptions().apply {
                basePath = base.path
                workingPath = work.path
                tempPath = tmp.path
                // Enabled only on API 28 (P) and above.
                fixAndroidStack = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                logMaxLines = 1000
                debug = false
            }
            Libbox.setup(opts)
            // stderr библиотеки пишется в отдельный файл в рабочей папке
            Libbox.redirectStderr(File(work, "stderr.log").path)
        } catch (e: Throwable) {
            // Catching Throwable lets app startup continue even when libbox cannot be configured.
            Log.e("NLVPN", "libbox setup failed", e)
        }
    }
}
