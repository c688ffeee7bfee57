/*
 * Click handler that builds the log export in a coroutine and holds a busy flag while it runs.
 * When the export finishes, it reports success or failure in a shared message.
 */
package ru.sellavik.vpn

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ExportLogsClick(
    private val scope: CoroutineScope,
    private val exportBusy: MutableState<Boolean>,
    private val exportMsg: MutableState<String?>,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        exportBusy.value = true
        // Clearing the old message first keeps a stale result from showing during the new run.
        exportMsg.value = null
        scope.launch {
            val ok = exportLogs(ctx)
            exportBusy.value = false
            exportMsg.value = if (ok) L.t("Лог готов — выбери, куда отправить")
            else L.t("Не удалось собрать лог")
        }
    }
}
