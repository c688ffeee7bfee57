/*
 * Reports download progress through three shared Compose states: downloading, updVersion and
 * updateMsg. The UI, such as downloadLabel, reads these states. The file transfer runs on the IO
 * dispatcher, and the states are updated back on the scope's context.
 */
package ru.sellavik.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Downloads the update APK into the cache dir, then hands it to the installer.
internal class StartDownloadAction(
    private val upd: UpdateInfo,
    private val scope: CoroutineScope,
    private val downloading: MutableState<Boolean>,
    private val updVersion: MutableState<String>,
    private val updateMsg: MutableState<String>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // These values are set before launching, so the UI shows progress at once, before the
        // coroutine starts.
        downloading.value = true
        updVersion.value = upd.version
        updateMsg.value = L.t("Скачиваю ${upd.version}…")
        scope.launch {
            val dest = File(ctx.cacheDir, "relayvpn-update.apk")
            val ok = withContext(Dispatchers.IO) { Updater.download(upd.url, dest) }
            // The flag is cleared on both outcomes, so the button leaves its progress text after
            // success or failure.
            downloading.value = false
            if (!ok) {
                updateMsg.value = L.t("Не удалось скачать обновление")
            } else {
                updateMsg.value = L.t("Открываю установщик…")
                Updater.install(ctx, dest)
            }
        }
    }
}
