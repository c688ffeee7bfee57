/*
 * Runs an update check. It sets the checking flag and clears the message, then in a coroutine
 * fetches update info and reports the outcome through the message and update states.
 */
package ru.sellavik.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsUpdateHandler(
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val updateMsg: MutableState<String?>,
    private val installed: Long,
    private val update: MutableState<UpdateInfo?>,
) : () -> Unit {
    override fun invoke() {
        writeChecking(checking, true)
        writeUpdateMsg(updateMsg, null)
        scope.launch {
            val u = Updater.fetch()
            writeChecking(checking, false)
            // A null result is reported as unavailable, followed by Updater.lastError.
            if (u == null) {
                writeUpdateMsg(
                    updateMsg,
                    L.t("Недоступен · ") + Updater.lastError,
                )
            } else if (u.code > installed) {
                writeUpdate(update, u)
                writeUpdateMsg(
                    updateMsg,
                    L.t("Доступна версия " + u.version),
                )
            } else {
                writeUpdate(update, null)
                writeUpdateMsg(
                    updateMsg,
                    L.t("У вас последняя версия"),
                )
            }
        }
    }
}
